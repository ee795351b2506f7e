/*
 * Adapts JSX function parsing to Flow. It handles an optional '?' after a parameter, a 'declare'
 * prefix (optionally followed by async or export) parsed as an attribute list, and parameters of
 * declared functions that may be bare types. Functions are built with Flow element types.
 * parseAttributesList stores a value under methodsEmptinessKey that parseSingleParameter later
 * checks. Cast breaking depends on the expression parser's parenthesis level.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXFunctionParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.psi.tree.IElementType;

public class FlowJSFunctionParser extends JSXFunctionParser<FlowJSParser>
{

  public FlowJSFunctionParser(FlowJSParser parser)
  {
    super(parser);
  }

  @Override
  public void parseParameterOptionalMark() {
    // The '?' is consumed without a marker of its own, so it stays inside the enclosing parameter
    // node.
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }

  @Override
  public boolean parseAttributesList() {
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      // async is taken as a modifier only when function follows directly. The flag goes into
      // builder user data so later steps can see it.
      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD &&
          builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
        builder.advanceLexer();
        builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      }

      if (builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD) {
        builder.advanceLexer();
      }

      marker.done(getAttributeListElementType());
      // This stored value switches parseSingleParameter to its type-tolerant path.
      builder.putUserData(methodsEmptinessKey, "a");
      return true;
    }

    return super.parseAttributesList();
  }

  @Override
  protected boolean parseSingleParameter(PsiBuilder.Marker parameter) {
    // Without the value stored by a declare attribute list, parameters parse the default way.
    if (builder.getUserData(methodsEmptinessKey) != "a") {
      return super.parseSingleParameter(parameter);
    }

    // The trial parse is wrapped in a marker so it can be undone if it does not end the parameter
    // cleanly.
    final PsiBuilder.Marker mark = builder.mark();
    final ParseResult result = doParseSingleParameter();
    // The trial is kept only if it is accepted, error-free, and followed by ',' or ')'. Otherwise,
    // for example when a union type leaves '|' as the next token, it is rolled back.
    if (result.acceptResult &&
        !result.hasCriticalErrors &&
        !result.hasOtherErrors &&
        (builder.getTokenType() == JSTokenTypes.COMMA || builder.getTokenType() == JSTokenTypes.RPAR)) {
      mark.drop();
      parameter.done(result.elementType);
      return true;
    }
    mark.rollbackTo();

    // The rolled-back text is reparsed as a type and closed as a parameter node. If no type
    // parses, an error is reported and the parameter marker is dropped.
    if (myJavaScriptParser.getTypeParser().parseType()) {
      parameter.done(getParameterType());
      return true;
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.formal.parameter.name"));
      parameter.drop();
      return false;
    }
  }

  @Override
  public boolean isFunctionDeclarationStart()
  {
    // This matches parseAttributesList, so 'declare async' is recognized as starting a function
    // declaration.
    return (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD &&
            builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD)
           || super.isFunctionDeclarationStart();
  }

  @Override
  protected boolean isValidFirstParameterStart(final IElementType next)
  {
    return true; // any token may start the first parameter
  }

  @Override
  protected boolean shouldBreakCast()
  {
    // Casts break only when the expression parser is the Flow one and its parenthesis level is 0.
    // Inside any parentheses this returns false.
    final ES6ExpressionParser parser = myJavaScriptParser.getExpressionParser();
    return (parser instanceof FlowJSExpressionParser &&
            ((FlowJSExpressionParser)parser).getParenthesizedLevel() == 0);
  }

  @Override
  protected boolean isAcceptableLambdaTokenAfterAsync(IElementType tokenType)
  {
    // This allows a type parameter list after async, as in async <T>(x) => x.
    return super.isAcceptableLambdaTokenAfterAsync(tokenType) || tokenType == JSTokenTypes.LT;
  }

  @Override
  public IElementType getFunctionDeclarationElementType() {
    return FlowJSElementTypes.FLOW_JS_FUNCTION;
  }

  @Override
  protected IElementType getFunctionExpressionElementType() {
    return FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION;
  }
}
