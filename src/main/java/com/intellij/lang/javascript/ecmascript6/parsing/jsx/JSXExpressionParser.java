/*
 * Parses parenthesized expressions for the JSX dialect on top of the ES6 expression parser. A
 * colon followed by a Flow type inside the parentheses makes the group a type cast. The owning
 * JSXParser supplies the type parser that reads that type.
 */
package com.intellij.lang.javascript.ecmascript6.parsing.jsx;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.psi.tree.IElementType;

public class JSXExpressionParser<T extends JSXParser> extends ES6ExpressionParser<T> {
  public JSXExpressionParser(T parser) {
    super(parser);
  }

  @Override
  public void parseParenthesizedExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LPAR);
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();
    // Parsing goes on after a missing expression, so the colon and the closing parenthesis are
    // still consumed and the marker is still closed.
    if (!parseExpressionOptional(true, true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
    IElementType elementType = JSElementTypes.PARENTHESIZED_EXPRESSION;
    // a colon inside parentheses makes a Flow type cast
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      // For input (x: number) the colon is consumed here and the type parser reads number. The
      // marker then closes as a type cast instead of a parenthesized expression.
      builder.advanceLexer();
      ((JSXParser)myJavaScriptParser).getTypeParser().parseType();
      elementType = FlowJSElementTypes.TYPE_CAST;
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    expr.done(elementType);
  }
}
