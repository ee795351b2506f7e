/*
 * Parses Flow type annotations into PSI by extending the TypeScript type parser with Flow syntax:
 * maybe types `?T`, the `*` type, exact object types `{| |}`, function types written as `(A, B) =>
 * R` or `A => R`, `%checks` predicates, variance-marked type parameters and object spread members.
 * All methods share one PsiBuilder and rely on markers. parseDistinctType optimistically opens
 * markers for a function type, and if that fails it rolls back and parses again with function
 * types disabled. Builder user data carries context between calls: ARROW_FUNCTION_RETURN_TYPE_KEY
 * is TRUE only while an arrow function's return type is parsed, so a following `=>` is left for
 * the arrow itself.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class FlowJSPsiTypeParser<T extends ES6Parser<?, ?, ?, ?>>  extends TypeScriptPsiTypeParser<T> {

  /**
   * When TRUE, tryParseType reports a missing colon before delegating; parsing still continues.
   */
  static final Key<Boolean> FORCED_TYPE_KEY = Key.create("js.parser.forced.type");
  /**
   * When TRUE, parseTypeAliasType accepts an alias with no `= Type` body without reporting an
   * error.
   */
  static final Key<Boolean> OPAQUE_TYPE_KEY = Key.create("js.parser.flow.opaque.type");

  /**
   * Read by parseDistinctType, parseFunctionReturnType and the parenthesis branch of
   * parseDistinctTypeInner to keep a trailing `=>` from being taken as a function type arrow.
   */
  private static final Key<Boolean> ARROW_FUNCTION_RETURN_TYPE_KEY = Key.create("js.parser.arrow.function.return.type");

  public FlowJSPsiTypeParser(T javaScriptParser) {
    super(javaScriptParser);
  }

  /**
   * Components go through full distinct-type parsing, so a component such as `A => B` can itself
   * become a function type.
   */
  @Override
  public boolean parseUnionOrIntersectionComponent(final boolean functionTypeAllowed) {
    return parseDistinctType(functionTypeAllowed, true);
  }

  /**
   * After the colon, the type may be left out when `%` follows, so `: %checks` alone is accepted
   * with result true. A predicate may also follow a real type.
   */
  @Override
  public boolean tryParseFunctionReturnType() {
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      boolean result = true;

      if (builder.getTokenType() != JSTokenTypes.PERC) {
        result = parseType();
      }
      tryParseTypePredicate();
      return result;
    }

    return super.tryParseFunctionReturnType();
  }

  /**
   * The marker m was opened before the already closed parameter list. This consumes `=>`, parses
   * the result type and closes m as FUNCTION_TYPE. Outside an arrow return type, the result may
   * itself be a function type, so `A => B => C` takes `B => C` as the result. Failures accumulate
   * into result.
   */
  @Override
  protected boolean parseFunctionReturnType(final PsiBuilder.Marker m, boolean result) {
    result &= checkMatches(builder, JSTokenTypes.EQGT, "javascript.parser.message.expected.eqgt");
    result &= parseInUnionOrIntersectionType(true, true, !Boolean.TRUE.equals(builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY)));
    m.done(FlowJSElementTypes.FUNCTION_TYPE);
    return result;
  }

  /**
   * The key is set before the colon check and cleared to null afterwards in every path, so it
   * never outlives this call. Without a colon, nothing is consumed and false is returned.
   */
  @Override
  public boolean tryParseArrowFunctionReturnType() {
    builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, Boolean.TRUE);

    boolean result = false;
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      result = true;

      if (builder.getTokenType() != JSTokenTypes.PERC) {
        // Function types are allowed in the annotation, but with the key set parseDistinctType
        // will not consume a bare `=>`. That leaves it to the arrow body, as in `(x): T => x`.
        result = parseInUnionOrIntersectionType(true, true, true);
      }
      tryParseTypePredicate();
    }

    builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, null);
    return result;
  }

  /**
   * Unlike the superclass rule, position in a union does not matter here; only the caller's
   * context decides.
   */
  @Override
  protected boolean isFunctionTypeAllowed(boolean isFirstComponent, boolean allowedByContext) {
    return allowedByContext;
  }

  @Override
  protected boolean parseDistinctType(boolean functionTypeAllowed, final boolean readonlyTypeAllowed) {
    // Both markers start at the same token. If `=>` follows the parsed type, the parameter-list
    // marker wraps that type, so `string => number` gets `string` as its only parameter.
    PsiBuilder.Marker functionTypeStartMarker = builder.mark();
    PsiBuilder.Marker functionParameterListMarker = builder.mark();
    boolean result = parseDistinctTypeInner(functionTypeAllowed);

    if (Boolean.TRUE.equals(builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY))) {
      // inside an arrow function return type a following `=>` belongs to the enclosing arrow function
      functionTypeAllowed = false;
    }

    // Each pass closes the parameter list and builds a function type. precede() then opens fresh
    // markers at the same start, so a completed function type can become the parameter of another.
    while (functionTypeAllowed && builder.getTokenType() == JSTokenTypes.EQGT) {
      functionParameterListMarker.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterListElementType());
      result &= parseFunctionReturnType(functionTypeStartMarker, result);
      functionTypeStartMarker = functionTypeStartMarker.precede();
      functionParameterListMarker = functionParameterListMarker.precede();
    }

    // The newest parameter-list marker never wraps anything, so it is dropped.
    functionParameterListMarker.drop();

    // If parsing failed and the next token is not a colon, everything since the start, including
    // any function type nodes, is undone and parsed once more without function types.
    if (!result && builder.getTokenType() != JSTokenTypes.COLON) {
      // reparse without function types
      functionTypeStartMarker.rollbackTo();
      return parseDistinctTypeInner(false);
    }

    functionTypeStartMarker.drop();
    return result;
  }

  /**
   * Dispatches on the first token. markerForArrayType is opened before anything is consumed, so
   * parseArrayTypeSuffix can wrap the whole parsed type when `[]` follows.
   */
  private boolean parseDistinctTypeInner(final boolean functionTypeAllowed) {
    final IElementType firstToken = builder.getTokenType();

    PsiBuilder.Marker markerForArrayType = builder.mark();

    // For `?T`, the inner type is parsed recursively and wrapped as MAYBE_TYPE. Its success is
    // ignored, and the return value comes from the array suffix.
    if (firstToken == JSTokenTypes.QUEST) {
      PsiBuilder.Marker maybeTypeMarker = builder.mark();
      builder.advanceLexer();
      parseDistinctType(functionTypeAllowed, true);
      maybeTypeMarker.done(FlowJSElementTypes.MAYBE_TYPE);

      return parseArrayTypeSuffix(markerForArrayType);
    }
    // The `*` type is a single token, stored as a SINGLE_TYPE node.
    if (firstToken == JSTokenTypes.MULT) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(TypeScriptElementTypes.SINGLE_TYPE);
      return parseArrayTypeSuffix(markerForArrayType);
    }
    else if (firstToken == JSTokenTypes.FUNCTION_KEYWORD) {
      // The non-short-circuit `&` parses the array suffix even when the function type fails.
      return parserSingleType() & parseArrayTypeSuffix(markerForArrayType);
    }
    else if (firstToken == JSTokenTypes.LBRACE_OR) {
      return parseObjectType(JSTokenTypes.OR_RBRACE, "javascript.parser.message.missing.or_rbrace") & parseArrayTypeSuffix(markerForArrayType);
    }
    else if (firstToken == JSTokenTypes.LPAR) {

      // This branch handles a parenthesised type or an unnamed-parameter function type. It is
      // skipped when a named parameter list is expected, and for `()`, `(&` and `(|`; those fall
      // to the superclass.
      final boolean isNamedFunctionTypeParameter = functionTypeAllowed && isFunctionTypeExpected();
      final IElementType lookahead = builder.lookAhead(1);

      if (!isNamedFunctionTypeParameter && (lookahead != JSTokenTypes.RPAR) &&
          (lookahead != JSTokenTypes.AND) && (lookahead != JSTokenTypes.OR)) {
        final PsiBuilder.Marker parenMarker = builder.mark();
        builder.advanceLexer();

        final PsiBuilder.Marker m = builder.mark();
        // Inside parentheses a `=>` cannot belong to an enclosing arrow function. The key is
        // therefore cleared while parsing and restored afterwards.
        final Boolean oldValue = builder.getUserData(ARROW_FUNCTION_RETURN_TYPE_KEY);
        builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, null);
        parseDistinctType(true, true);
        builder.putUserData(ARROW_FUNCTION_RETURN_TYPE_KEY, oldValue);
        final IElementType afterType = builder.getTokenType();

        // A comma means `(A, B) => R`: the remaining parameters are parsed, the parentheses become
        // the parameter list, and a function type is built before them.
        if (afterType == JSTokenTypes.COMMA) {
          parseFunctionParameters(false);
          checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
          parenMarker.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterListElementType());

          m.drop();
          parseFunctionReturnType(parenMarker.precede(), true);
        }
        else if (afterType == JSTokenTypes.AND || afterType == JSTokenTypes.OR) {
          builder.advanceLexer();

          parseInUnionOrIntersectionType(afterType == JSTokenTypes.OR, false, functionTypeAllowed);
          parenMarker.drop();
          m.done(TypeScriptElementTypes.UNION_OR_INTERSECTION_TYPE);

          if (builder.getTokenType() == JSTokenTypes.COMMA) {
            PsiBuilder.Marker p = m.precede();
            p.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterType());
            parseFunctionParameters(false);
          }
          checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
        }
        else if (afterType == JSTokenTypes.RPAR) {
          // `(A) => R` becomes a function type only where function types are allowed and the
          // parentheses are not directly inside an arrow return type. Otherwise `(A)` is plain
          // grouping and leaves no node of its own.
          if (builder.lookAhead(1) == JSTokenTypes.EQGT && functionTypeAllowed && !Boolean.TRUE.equals(oldValue)) {
            builder.advanceLexer();
            parenMarker.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterListElementType());
            m.drop();
            parseFunctionReturnType(parenMarker.precede(), true);
          }
          else {
            builder.advanceLexer();
            parenMarker.drop();
            m.drop();
          }
        }
        else {
          // On any other token all three markers are dropped without rollback, so the consumed
          // tokens stay in place and false is returned.
          builder.error(JSBundle.message("javascript.parser.message.expected.rparen"));
          parenMarker.drop();
          m.drop();
          markerForArrayType.drop();

          return false;
        }

        return parseArrayTypeSuffix(markerForArrayType);
      }
    }

    // Other first tokens, and parenthesis forms rejected above, go to the superclass with readonly
    // allowed.
    markerForArrayType.drop();
    return super.parseDistinctType(functionTypeAllowed, true);
  }

  /**
   * Allows an optional `static` followed by at most one variance sign, `+` or `-`, in that order.
   */
  private static final JSModifiersStructure TYPE_MEMBER_MODIFIERS =
    new JSOrderedModifiersStructure(new JSModifiersStructureLeaf(JSTokenTypes.STATIC_KEYWORD),
                                    new JSOneOfModifiersStructure(new IElementType[]{JSTokenTypes.PLUS, JSTokenTypes.MINUS}));

  @Override
  public boolean parseTypeMember() {
    // One marker covers the whole member. It is closed here for a spread, or passed to the
    // superclass otherwise.
    final PsiBuilder.Marker member = builder.mark();

    // For `...T`, a bare `...` directly before `}` is also accepted. The result is always true.
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      builder.advanceLexer();
      if (builder.getTokenType() != JSTokenTypes.RBRACE) {
        parseType();
        forceCheckForSemicolonOrComma();
      }

      member.done(FlowJSElementTypes.OBJECT_TYPE_SPREAD);
      return true;
    } else if (JSTokenTypes.GET_SET.contains(builder.getTokenType()) &&
               JSKeywordSets.IDENTIFIER_NAMES.contains(builder.lookAhead(1)) // accessor, not a property named 'get' or 'set'
      ) {
      final PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();

      mark.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getAttributeListElementType());
    }

    ((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).parseModifiers(TYPE_MEMBER_MODIFIERS, true, AFTER_TYPE_MEMBER_MODIFIERS_PREDICATE);
    return super.parseTypeMember(member);
  }

  @Override
  public boolean isIndexSignatureProperty() {
    // Any `[` starts an index signature.
    return builder.getTokenType() == JSTokenTypes.LBRACKET;
  }

  @Override
  public boolean parseIndexSignatureNoMarker(PsiBuilder.Marker member, boolean checkSemicolon) {
    // Delegates to the shared static helper; the final false argument is fixed here.
    return parseIndexSignatureNoMarker(member, builder, (ES6Parser<?, ?, ?, ?>)myJavaScriptParser, checkSemicolon, false);
  }

  @NotNull
  @Override
  protected IElementType getFunctionSignatureElementType() {
    return FlowJSElementTypes.FUNCTION_SIGNATURE;
  }

  @Override
  public boolean tryParseType() {
    // Only an error is added; the superclass still parses whatever follows.
    if (Boolean.TRUE.equals(builder.getUserData(FORCED_TYPE_KEY)) && builder.getTokenType() != JSTokenTypes.COLON) {
      builder.error(JSBundle.message("javascript.parser.message.expected.colon"));
    }
    return super.tryParseType();
  }

  /**
   * Accepts `+T`, `-T`, `T = Default`, `T: Bound` and `T: Bound = Default`. Without a name, an
   * error is reported, no node is made and false is returned, but a variance sign already read
   * stays consumed.
   */
  @Override
  protected boolean parseTypeParameter() {
    final PsiBuilder.Marker m = builder.mark();

    if (builder.getTokenType() == JSTokenTypes.PLUS || builder.getTokenType() == JSTokenTypes.MINUS) {
      builder.advanceLexer();
    }

    if (isIdentifierToken(builder.getTokenType())) {
      builder.advanceLexer();
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      m.drop();
      return false;
    }

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();

      parseType();
    }
    else if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      parseType();

      if (builder.getTokenType() == JSTokenTypes.EQ) {
        builder.advanceLexer();
        parseType();
      }
    }

    m.done(TypeScriptElementTypes.TYPE_PARAMETER);
    return true;
  }

  @Override
  protected boolean parseFunctionParameterList() {
    // Requires a `<...>` list first. Without one, nothing is consumed and true is returned.
    final boolean started = tryParseTypeParameterList();

    if (!started) {
      return true;
    }

    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      PsiBuilder.Marker parameterList = builder.mark();
      builder.advanceLexer();

      boolean result = parseFunctionParameters(true);
      // A missing `)` is not reported here.
      if (builder.getTokenType() == JSTokenTypes.RPAR) {
        builder.advanceLexer();
      }

      parameterList.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterListElementType());
      return result;
    }
    else {
      // A missing `(` still yields an empty parameter list node, so the tree keeps its shape.
      builder.error(JSBundle.message("javascript.parser.message.expected.lparen"));
      final PsiBuilder.Marker parameterList = builder.mark();
      parameterList.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterListElementType());
      return true;
    }
  }

  /**
   * firstParameter true means no leading comma is expected. The loop stops at `)` without
   * consuming it. Each parameter is an optional `...`, an optional `name:` or `name?:` label, then
   * a type, for example `(x: number, ...rest: string[])`. A trailing comma before `)` is allowed
   * only if the function parser permits it.
   */
  private boolean parseFunctionParameters(boolean firstParameter) {
    boolean result = true;
    for (;;) {
      if (builder.getTokenType() == JSTokenTypes.RPAR) {
        break;
      }
      if (firstParameter) {
        firstParameter = false;
      }
      else {
        if (builder.getTokenType() == JSTokenTypes.COMMA) {
          builder.advanceLexer();

          if (builder.getTokenType() == JSTokenTypes.RPAR &&
              ((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().allowLastCommaInParameterAndArgumentList()) {
            break;
          }
        }
        else {
          // Any other separator ends the list with an error and a false result.
          builder.error(JSBundle.message("javascript.parser.message.expected.comma.or.rparen"));
          result = false;
          break;
        }
      }
      final PsiBuilder.Marker parameter = builder.mark();
      if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
        builder.advanceLexer();
      }
      // The label is recognised only by lookahead; a name without a colon is parsed as a type.
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(builder.getTokenType())
          && (builder.lookAhead(1) == JSTokenTypes.COLON ||
              builder.lookAhead(1) == JSTokenTypes.QUEST && builder.lookAhead(2) == JSTokenTypes.COLON)) {
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.QUEST) {
          ((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().parseParameterOptionalMark();
        }
        builder.advanceLexer();
      }
      result &= parseType();
      parameter.done(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getFunctionParser().getParameterType());
    }
    return result;
  }

  @Override
  public boolean parseTypeAliasType() {
    // An optional `: Bound` supertype is wrapped as TYPE_PARAMETER_CONSTRAINT before the required
    // `= Type`.
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      final PsiBuilder.Marker m = builder.mark();
      parseType();
      m.done(TypeScriptElementTypes.TYPE_PARAMETER_CONSTRAINT);
    }

    if (builder.getTokenType() != JSTokenTypes.EQ) {
      // For opaque aliases the body may be missing, but false is still returned.
      if (!Boolean.TRUE.equals(builder.getUserData(OPAQUE_TYPE_KEY))) {
        builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
      }
      return false;
    }

    builder.advanceLexer();
    return parseType();
  }

  @NotNull
  @Override
  protected String getTypeNameExpectedMessage() {
    return JSBundle.message("javascript.parser.message.expected.typename.or.*");
  }

  /**
   * Handles `%checks`, optionally followed by a parenthesised expression, wrapped as
   * TYPE_PREDICATE. A wrong word after `%` gives an error, yet that token is still consumed.
   */
  private void tryParseTypePredicate() {
    if (builder.getTokenType() != JSTokenTypes.PERC) {
      return;
    }
    PsiBuilder.Marker paredicateMarker = builder.mark();
    builder.advanceLexer();
    if (builder.getTokenType() != JSTokenTypes.IDENTIFIER
        || !"checks".equals(builder.getTokenText())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.checks"));
    }
    builder.advanceLexer();
    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      ((ES6ExpressionParser<?>)(((ES6Parser<?, ?, ?, ?>)myJavaScriptParser).getExpressionParser())).parseParenthesizedExpression();
    }
    paredicateMarker.done(FlowJSElementTypes.TYPE_PREDICATE);
  }

  @Override
  protected boolean parseTypeOfInnerExpression() {
    // `typeof (expr)` is wrapped as PARENTHESIZED_EXPRESSION. If the inner parse fails, the marker
    // is dropped and false is returned. A missing `)` only adds an error, and the result is still
    // true.
    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      final PsiBuilder.Marker par = builder.mark();
      builder.advanceLexer();
      if (!super.parseTypeOfInnerExpression()) {
        par.drop();
        return false;
      }
      if (builder.getTokenType() != JSTokenTypes.RPAR) {
        builder.error(JSBundle.message("javascript.parser.message.expected.rparen"));
      } else {
        builder.advanceLexer();
      }
      par.done(JSElementTypes.PARENTHESIZED_EXPRESSION);
      return true;
    }
    return super.parseTypeOfInnerExpression();
  }
}
