/*
 * Turns TypeScript type syntax into PSI nodes by driving a PsiBuilder. It covers unions and
 * intersections, conditional types, function and constructor types, tuples, object and mapped
 * types, literal and primitive types, array and indexed-access suffixes, and type parameter and
 * type argument lists. parseType is the hub: it calls parseInUnionOrIntersectionType, which splits
 * first on '|' and then on '&'. Each component reaches parseDistinctType, which dispatches on the
 * current token and re-enters parseType for nested positions. All methods share the builder's
 * position, and every marker they open must be closed with done, dropped or rolled back before its
 * parent is closed. Failures usually report an error and return false; callers fold these flags
 * with &= so parsing goes on while the overall result still records the failure.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

import static com.intellij.lang.javascript.JSTokenTypes.*;

public class TypeScriptPsiTypeParser<P extends ES6Parser> extends JSPsiTypeParser<P> {
  /**
   * Keywords naming built-in types. parseSingleOrPrimitiveType wraps one of these in a SINGLE_TYPE
   * node by consuming just that token instead of reading a qualified name, and isStartOfType
   * treats each of them as the start of a type.
   */
  private static final TokenSet NON_REFERENCE_PRIMITIVE_TYPES = TokenSet.create(
    VOID_KEYWORD,
    ANY_KEYWORD,
    SYMBOL_KEYWORD,
    NEVER_KEYWORD,
    UNKNOWN_KEYWORD,
    OBJECT_TYPE_KEYWORD,
    MIXED_KEYWORD,
    NULL_KEYWORD
  );

  protected TypeScriptPsiTypeParser(P parser) {
    super(parser);
  }

  /**
   * Consumes input only when the current token is ':'; otherwise it returns false and leaves the
   * builder untouched, so callers can use it for optional annotations such as `x: T` versus a bare
   * `x`.
   */
  @Override
  public boolean tryParseType() {
    if (builder.getTokenType() == COLON) {
      builder.advanceLexer();

      return parseType();
    }
    else {
      return false;
    }
  }

  @Override
  public boolean parseType() {
    // This marker starts before the checked type so a conditional node can wrap it afterwards: for
    // `T extends U ? X : Y`, T is parsed first, then mark.done(CONDITIONAL_TYPE) closes around T
    // and the whole extends clause.
    final PsiBuilder.Marker mark = builder.mark();

    if (!parseInUnionOrIntersectionType(true, true, true)) {
      mark.drop();
      return false;
    }

    // An 'extends' that follows a line break does not continue the type. The true and false
    // branches in parseConditionalType call parseType again, so branches may themselves be
    // conditional types.
    if (builder.getTokenType() == EXTENDS_KEYWORD && !hasSemanticLinefeedBefore(builder)) {
      boolean result = parseConditionalType();
      mark.done(TypeScriptElementTypes.CONDITIONAL_TYPE);
      return result;
    }


    // Dropping keeps the union or component nodes already built but adds no wrapper node.
    mark.drop();
    return true;
  }

  /**
   * Reads `extends A ? B : C` after the checked type. At the first missing piece it reports an
   * error at the current token and returns false without consuming more. The CONDITIONAL_TYPE node
   * is closed by parseType in either case.
   */
  private boolean parseConditionalType() {
    builder.advanceLexer(); // EXTENDS

    if (!parseType()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
      return false;
    }

    if (builder.getTokenType() != QUEST) {
      builder.error(JSBundle.message("javascript.parser.message.expected.question"));
      return false;
    }

    builder.advanceLexer(); // QUEST

    if (!parseType()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
      return false;
    }

    if (builder.getTokenType() != COLON) {
      builder.error(JSBundle.message("javascript.parser.message.expected.colon"));
      return false;
    }

    builder.advanceLexer(); // COLON

    if (!parseType()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
      return false;
    }

    return true;
  }

  /**
   * Two-level recursion. With expectedUnion true, the loop splits on '|' and parses each part with
   * a nested call where expectedUnion is false; that call splits on '&' and parses components, so
   * '&' binds tighter. Trace `A | B & C`: the inner call reads A, sees '|' and drops its marker;
   * the outer loop skips '|', and the inner call reads B, '&', C and closes an intersection; the
   * outer call then has two parts and closes a union. isTopLevel && typeCounter == 1 marks the
   * first component of the outermost chain, the only place a function type may appear.
   */
  protected boolean parseInUnionOrIntersectionType(boolean expectedUnion, boolean isTopLevel, boolean functionTypeAllowedByContext) {
    int typeCounter = 0;
    boolean result;
    PsiBuilder.Marker unionTypeMarker = builder.mark();
    do {
      // A leading separator is skipped, so `| A | B` and `& A` parse like `A | B` and `A`.
      if (builder.getTokenType() == OR || builder.getTokenType() == AND) {
        builder.advanceLexer();
      }
      typeCounter ++;

      result = expectedUnion ? parseInUnionOrIntersectionType(false, isTopLevel && typeCounter == 1, functionTypeAllowedByContext)
                             : parseUnionOrIntersectionComponent(isFunctionTypeAllowed(isTopLevel && typeCounter == 1,
                                                                                       functionTypeAllowedByContext));
    }
    while (result && builder.getTokenType() == (expectedUnion ? OR : AND));

    // With one part the marker is dropped, so a plain `A` does not become a one-element union
    // node.
    if (typeCounter == 1) {
      unionTypeMarker.drop();
    }
    else {
      unionTypeMarker.done(TypeScriptElementTypes.UNION_OR_INTERSECTION_TYPE);
    }

    return result;
  }

  /**
   * Subclass hook; here a function type is allowed only in the first component, and only if the
   * context also allows it.
   */
  protected boolean isFunctionTypeAllowed(boolean isFirstComponent, boolean allowedByContext) {
    return isFirstComponent && allowedByContext;
  }

  /**
   * 'keyof' applies to the following component and recurses, so `keyof keyof T` nests. An 'infer'
   * without a following identifier falls through to the general dispatch, where it can still be
   * read as a type name.
   */
  protected boolean parseUnionOrIntersectionComponent(boolean functionTypeAllowed) {
    IElementType type = builder.getTokenType();
    if (type == KEYOF_KEYWORD) {
      return parseTypeOperator();
    }
    if (type == INFER_KEYWORD) {
      if (parseInferType()) return true;
    }

    // Passing readonlyTypeAllowed as true also makes parseDistinctType parse any '[]' or '[K]'
    // suffixes.
    return parseDistinctType(functionTypeAllowed, true);
  }

  /**
   * `infer X` becomes INFER_TYPE. Without an identifier, rollbackTo rewinds past the consumed
   * 'infer' so the caller sees that token again.
   */
  private boolean parseInferType() {
    PsiBuilder.Marker marker = builder.mark();

    builder.advanceLexer(); // infer

    IElementType type = builder.getTokenType();
    if (isIdentifierToken(type)) {
      builder.advanceLexer();

      marker.done(TypeScriptElementTypes.INFER_TYPE);

      return true;
    } else {
      marker.rollbackTo();
      return false;
    }
  }

  /**
   * The operand may be a function type. TYPE_OPERATOR_TYPE is closed even when the operand fails,
   * which keeps the node tree balanced.
   */
  protected boolean parseTypeOperator() {
    final PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer(); // keyof

    final boolean result = parseUnionOrIntersectionComponent(true);
    marker.done(TypeScriptElementTypes.TYPE_OPERATOR_TYPE);
    return result;
  }

  /**
   * Parses one non-union type chosen by its first token. typeMarker opens before any branch, so
   * array and indexed-access suffixes can later wrap the whole type; it is handed to
   * parseArrayTypeSuffix when readonlyTypeAllowed is true and dropped otherwise. The operand after
   * 'readonly' is parsed with both flags false, so a second 'readonly' there is read as a type
   * name and the outer call handles the suffixes.
   */
  protected boolean parseDistinctType(boolean functionTypeAllowed, boolean readonlyTypeAllowed) {
    IElementType type = builder.getTokenType();
    boolean result;

    PsiBuilder.Marker typeMarker = builder.mark();
    PsiBuilder.Marker attListMarker = null;
    if (type == LPAR) {
      // '(' opens either a function type such as `(a: T) => R` or a parenthesized type such as `(A
      // | B)`. Lookahead decides, and only when function types are allowed here.
      boolean isFunctionType = functionTypeAllowed && isFunctionTypeExpected();

      if (isFunctionType) {
        result = parseFunctionType();
      }
      else {
        // PARENTHESIZED_TYPE is closed even when ')' is missing, so the error sits inside it.
        PsiBuilder.Marker parenthesized = builder.mark();
        builder.advanceLexer();
        result = parseType();
        if (builder.getTokenType() == RPAR) {
          builder.advanceLexer();
        }
        else {
          builder.error(JSBundle.message("javascript.parser.message.expected.rparen"));
          result = false;
        }
        parenthesized.done(TypeScriptElementTypes.PARENTHESIZED_TYPE);
      }
    }
    else if (type == NEW_KEYWORD || type == LT) {
      result = parseFunctionType();
    }
    else if (type == LBRACE) {
      // '{' starts a mapped type only when lookahead shows the `{ [K in` shape; any other '{'
      // starts an object type.
      result = isStartOfMappedType() ? parseMappedType() : parseObjectType();
    }
    else if (type == LBRACKET) {
      result = parseTupleType();
    }
    else if (type == IMPORT_KEYWORD) {
      // `import("m").Name` becomes SINGLE_TYPE; errors inside it are reported on the builder
      // rather than through the result.
      result = true;
      PsiBuilder.Marker marker = builder.mark();
      parseImportTypeInner();
      marker.done(TypeScriptElementTypes.SINGLE_TYPE);
    }
    else if (type == TYPEOF_KEYWORD) {
      // `typeof import("m")` keeps the 'typeof' token inside a SINGLE_TYPE; a plain `typeof a.b`
      // becomes TYPEOF_TYPE over a qualified name.
      if (builder.lookAhead(1) == IMPORT_KEYWORD) {
        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer(); // typeof
        parseImportTypeInner();
        marker.done(TypeScriptElementTypes.SINGLE_TYPE);
      } else {
        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer(); // typeof

        parseTypeOfInnerExpression();
        marker.done(TypeScriptElementTypes.TYPEOF_TYPE);
      }
      result = true;
    }
    else if (type == THIS_KEYWORD && builder.lookAhead(1) != IS_KEYWORD) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(TypeScriptElementTypes.THIS_TYPE);
      result = true;
    }
    else if (type == READONLY_KEYWORD) {
      if (readonlyTypeAllowed) {
        boolean parsed = false;
        boolean canHaveArrayPostfix = true;
        // The 'readonly' keyword alone is wrapped in ATTRIBUTE_LIST, so it can later be placed
        // inside an array or tuple node.
        attListMarker = builder.mark();
        builder.advanceLexer();
        attListMarker.done(JSElementTypes.ATTRIBUTE_LIST); // wrap "readonly"

        // extMarker starts just after the attribute list. It becomes the suffix marker when an
        // array form follows, so `readonly T[]` is wrapped as a whole.
        PsiBuilder.Marker extMarker = builder.mark();

        if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
          PsiBuilder.Marker mark = builder.mark();
          boolean tupleParsed = doParseTupleType();
          if (tupleParsed) {
            // For `readonly [A, B]` with no '[]' after it, the tuple node is rebuilt in front of
            // the attribute list, so TUPLE_TYPE covers `readonly [A, B]`; clearing attListMarker
            // keeps parseArrayTypeSuffix from moving it again.
            if (!areArrayBracketsFollowing()) {
              mark.drop();
              attListMarker.precede().done(TypeScriptElementTypes.TUPLE_TYPE); // do not wrap "[...]" in array type for "readonly" keyword
              canHaveArrayPostfix = false;
              attListMarker = null;
            } else {
              // For `readonly [A][]`, the tuple closes alone and the readonly-wrapped array is
              // built by parseArrayTypeSuffix.
              mark.done(TypeScriptElementTypes.TUPLE_TYPE);
            }

            parsed = true;
          }
          else {
            mark.drop();
          }
        }
        else {
          // Trace `readonly string[]`: the operand `string` is parsed with no suffixes, '[]'
          // follows, and parsed becomes true. For `readonly Foo` with no '[]' after it, parsed
          // stays false.
          boolean parsedType = parseDistinctType(false, false);
          if (parsedType && areArrayBracketsFollowing()) {
            parsed = true;
          }
        }

        // Not an array or tuple form: rollbackTo rewinds to before 'readonly' and discards the
        // attribute list and operand, so 'readonly' is read again as an ordinary type name.
        if (!parsed) {
          extMarker.drop();
          attListMarker.rollbackTo();
          attListMarker = null;
          result = parseNamedOrThisType();
        }
        else {
          // typeMarker is swapped for extMarker so array suffixes start after the attribute list.
          // parseArrayTypeSuffix then extends the final ARRAY_TYPE back over it: `readonly
          // string[][]` gives ARRAY_TYPE(readonly, ARRAY_TYPE(string)).
          if (canHaveArrayPostfix) {
            typeMarker.drop();
            typeMarker = extMarker;
          } else {
            extMarker.drop();
          }
          result = true;
        }
      } else {
        result = parseNamedOrThisType();
      }
    }
    else if (type == THIS_KEYWORD || NON_REFERENCE_PRIMITIVE_TYPES.contains(type) || isIdentifierToken(type)) {
      result = parseNamedOrThisType();
    }
    else if (STRING_LITERALS.contains(type)) {
      parseSingleTokenLiteralType(TypeScriptElementTypes.STRING_LITERAL_TYPE);
      result = true;
    }
    else if (type == NUMERIC_LITERAL || type == MINUS && builder.lookAhead(1) == NUMERIC_LITERAL) {
      final PsiBuilder.Marker literalTypeMark = builder.mark();

      PsiBuilder.Marker prefixMark = null;
      if (type == MINUS) {
        prefixMark = builder.mark();
        builder.advanceLexer();
      }

      final PsiBuilder.Marker expressionMarker = builder.mark();
      builder.advanceLexer();
      expressionMarker.done(JSStubElementTypes.LITERAL_EXPRESSION);

      if (prefixMark != null) {
        prefixMark.done(JSElementTypes.PREFIX_EXPRESSION);
      }
      literalTypeMark.done(TypeScriptElementTypes.NUMBER_LITERAL_TYPE);
      result = true;
    }
    else if (BOOLEAN_LITERALS.contains(type)) {
      parseSingleTokenLiteralType(TypeScriptElementTypes.BOOLEAN_LITERAL_TYPE);
      result = true;
    }
    else {
      // Reports the error without consuming the token and leaves recovery to the caller.
      builder.error(getTypeNameExpectedMessage());
      result = false;
    }

    if (readonlyTypeAllowed) {
      // &= keeps a failure from the branch above even when the suffix parses.
      result &= parseArrayTypeSuffix(typeMarker, attListMarker);
    } else {
      typeMarker.drop();
    }

    return result;
  }

  /**
   * True only for an empty pair '[]'; an indexed form like '[K]' does not count.
   */
  private boolean areArrayBracketsFollowing() {
    return builder.getTokenType() == LBRACKET && builder.lookAhead(1) == RBRACKET;
  }

  /**
   * `x is T` or `this is T` on one line becomes TYPE_PREDICATE, with the subject wrapped as
   * REFERENCE_EXPRESSION. If a line break comes before 'is', rollbackTo undoes that and the
   * subject is parsed as a plain type, leaving 'is' for whatever follows.
   */
  private boolean parseNamedOrThisType() {
    boolean result;
    final IElementType lookAhead = builder.lookAhead(1);

    if (lookAhead == IS_KEYWORD) {
      PsiBuilder.Marker marker = builder.mark();

      PsiBuilder.Marker innerMarker = builder.mark();
      builder.advanceLexer();
      innerMarker.done(JSElementTypes.REFERENCE_EXPRESSION);

      if (!hasSemanticLinefeedBefore(builder)) {
        result = parseTypePredicate(marker);
      } else {
        marker.rollbackTo();
        result = parseSingleOrPrimitiveType();
      }
    }
    else {
      boolean isUniqueSymbol = false;
      // `unique symbol` is matched by token text and both tokens go into one SINGLE_TYPE. With any
      // other second token the rollback leaves 'unique' to be parsed as an ordinary type name.
      if (isIdentifierToken(lookAhead) && "unique".equals(builder.getTokenText())) {
        PsiBuilder.Marker mark = builder.mark();
        builder.advanceLexer();

        // only "symbol" name following "unique" is considered as keyword here
        if (!("symbol".equals(builder.getTokenText()))) mark.rollbackTo();
        else {
          builder.advanceLexer();
          mark.done(TypeScriptElementTypes.SINGLE_TYPE);
          isUniqueSymbol = true;
        }
      }

      // When `unique symbol` has been consumed, || skips any further parsing.
      result = isUniqueSymbol || parseSingleOrPrimitiveType();
    }
    return result;
  }

  protected boolean parseTypeOfInnerExpression() {
    // Reads the operand of 'typeof' as a qualified name such as `a.b.c`, reporting an error when
    // none is there.
    if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      return false;
    }
    return true;
  }

  private void parseImportTypeInner() {
    // Both markers start at the same token: call goes to parseImportCall for the `import(...)`
    // part, and expr goes to parseQualifiedTypeNameRest so a following `.Name` chain can wrap
    // around the call.
    final PsiBuilder.Marker expr = builder.mark();
    PsiBuilder.Marker call = builder.mark();

    myJavaScriptParser.getExpressionParser().parseImportCall(call);

    if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeNameRest(false, expr)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  /**
   * Variant with no 'readonly' attribute list to extend.
   */
  protected boolean parseArrayTypeSuffix(@NotNull PsiBuilder.Marker typeMarker) {
    return parseArrayTypeSuffix(typeMarker, null);
  }

  /**
   * Loops over suffixes that start with '[' on the same line. `T[K]` becomes INDEXED_ACCESS_TYPE
   * and `T[]` becomes ARRAY_TYPE. After each done, precede() opens a new marker at the same start,
   * so the next suffix wraps the previous node: `T[][K]` gives INDEXED_ACCESS_TYPE(ARRAY_TYPE(T),
   * K).
   */
  protected boolean parseArrayTypeSuffix(@NotNull PsiBuilder.Marker typeMarker,
                                         @Nullable PsiBuilder.Marker attributeListMarker) {
    boolean result = true;

    // A '[' after a line break is not a suffix, so a bracket on the next line starts a new
    // construct.
    while (canContinueParsingArray()) {
      builder.advanceLexer();

      // The bracket contents decide the form: a type start means an indexed access, anything else
      // must be ']'.
      if (isStartOfType()) {
        parseType();
        // Only the closing ']' decides whether this suffix is accepted and wrapped.
        if (builder.getTokenType() == RBRACKET) {
          builder.advanceLexer();
          typeMarker.done(TypeScriptElementTypes.INDEXED_ACCESS_TYPE);
          typeMarker = typeMarker.precede();

          continue;
        }
        else {
          builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
          result = false;
        }
      }
      else {
        if (builder.getTokenType() == RBRACKET) {
          builder.advanceLexer();

          // Only the last '[]' takes in the attribute list; earlier pairs close normally, so
          // 'readonly' lands on the outermost array.
          if (attributeListMarker != null && !canContinueParsingArray()) {
            typeMarker.drop();
            attributeListMarker.precede().done(TypeScriptElementTypes.ARRAY_TYPE);
            return true;
          }
          typeMarker.done(TypeScriptElementTypes.ARRAY_TYPE);
          typeMarker = typeMarker.precede();
          continue;
        }
        else {
          builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
          result = false;
        }
      }

      // Reached only after an error; the loop stops instead of retrying a malformed suffix.
      break;
    }


    // Here typeMarker is never closed: it is the original marker or the last one from precede().
    // Dropping it leaves no empty node.
    typeMarker.drop();
    return result;
  }

  private boolean canContinueParsingArray() {
    return builder.getTokenType() == LBRACKET && !hasSemanticLinefeedBefore(builder);
  }

  /**
   * The caller has already checked the token kind. The single token becomes a LITERAL_EXPRESSION
   * inside the given literal type node.
   */
  private void parseSingleTokenLiteralType(@NotNull JSStubElementType literal) {
    PsiBuilder.Marker typeMarker = builder.mark();

    final PsiBuilder.Marker expressionMarker = builder.mark();
    builder.advanceLexer();
    expressionMarker.done(JSStubElementTypes.LITERAL_EXPRESSION);

    typeMarker.done(literal);
  }

  private boolean parseSingleOrPrimitiveType() {
    // A primitive keyword is one SINGLE_TYPE token; any other token is read as a qualified name.
    if (NON_REFERENCE_PRIMITIVE_TYPES.contains(builder.getTokenType())) {
      PsiBuilder.Marker marker = builder.mark();

      builder.advanceLexer();

      marker.done(TypeScriptElementTypes.SINGLE_TYPE);
      return true;
    } else {
      return parserSingleType();
    }
  }

  protected boolean parserSingleType() {
    // SINGLE_TYPE is closed even when the qualified name fails, so its error stays inside that
    // node.
    PsiBuilder.Marker marker = builder.mark();

    boolean qualifiedTypeName = myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    marker.done(TypeScriptElementTypes.SINGLE_TYPE);

    return qualifiedTypeName;
  }

  /**
   * The marker was opened by the caller before the subject name; this consumes 'is' and the target
   * type and closes TYPE_PREDICATE over `x is T`.
   */
  private boolean parseTypePredicate(PsiBuilder.Marker marker) {
    builder.advanceLexer(); // is
    boolean result = parseType();
    marker.done(TypeScriptElementTypes.TYPE_PREDICATE);
    return result;
  }

  /**
   * Checks the '(' at the current token, offset 0.
   */
  protected boolean isFunctionTypeExpected() {
    return isFunctionTypeExpected(0);
  }

  // decides by lookahead whether the '(' at startIndex opens a function type parameter list
  private boolean isFunctionTypeExpected(int startIndex) {
    // Lookahead rules for the token after '(': '()', end of input or '(...' mean a function type;
    // a possible destructuring start defers to the function parser's arrow check; `(a,`, `(a:`,
    // `(a?` and `(this:` mean a function type; `(a) =>` does too. Anything else, such as `(A | B)`
    // or `(string)[]`, is a parenthesized type.
    IElementType elementTypeAfterLPar = builder.lookAhead(startIndex + 1);

    if (elementTypeAfterLPar == null || elementTypeAfterLPar == RPAR) return true;

    if (elementTypeAfterLPar == JSTokenTypes.DOT_DOT_DOT) {
      return true;
    }

    if (FunctionParser.willParseDestructuringAssignment(elementTypeAfterLPar) && myJavaScriptParser.getFunctionParser().isArrowFunctionWithParentheses(true)) {
      return true;
    }

    if (elementTypeAfterLPar == THIS_KEYWORD  || isIdentifierToken(elementTypeAfterLPar)) {
      IElementType elementTypeAfterIdentifier = builder.lookAhead(startIndex + 2);

      if (elementTypeAfterIdentifier == COMMA ||
          elementTypeAfterIdentifier == COLON ||
          elementTypeAfterIdentifier == QUEST) return true;

      if (elementTypeAfterIdentifier == RPAR) {
        IElementType elementTypeAfterRPar = builder.lookAhead(startIndex + 3);
        if (elementTypeAfterRPar == EQGT) return true;
      }

    }
    return false;
  }

  /**
   * Builds FUNCTION_TYPE from an optional 'new', the parameter list and then `=> ReturnType`.
   */
  private boolean parseFunctionType() {
    final PsiBuilder.Marker marker = builder.mark();
    if (builder.getTokenType() == NEW_KEYWORD) {
      builder.advanceLexer();
    }

    boolean result = parseFunctionParameterList();
    result = parseFunctionReturnType(marker, result);
    return result;
  }

  protected boolean parseFunctionReturnType(PsiBuilder.Marker marker, boolean result) {
    // &= does not short-circuit, so the return type is still parsed when '=>' is missing, and
    // FUNCTION_TYPE is still closed.
    result &= checkMatches(builder, EQGT, "javascript.parser.message.expected.eqgt");

    result &= parseType();

    marker.done(TypeScriptElementTypes.FUNCTION_TYPE);
    return result;
  }

  private boolean parseTupleType() {
    final PsiBuilder.Marker marker = builder.mark();

    boolean result = doParseTupleType();

    marker.done(TypeScriptElementTypes.TUPLE_TYPE);

    return result;
  }

  /**
   * Precondition: the current token is '['. Elements may be `A`, `A?` or `...A`. A comma is
   * required between elements and a trailing comma is accepted, since `[A,]` reaches ']' and
   * breaks. Stray commas as in `[, A]` or `[A,,B]` get one error and are then skipped.
   */
  private boolean doParseTupleType() {
    boolean result = true;
    assert builder.getTokenType() == LBRACKET;
    builder.advanceLexer();

    boolean commaExpected = false;
    while (builder.getTokenType() != RBRACKET && !builder.eof()) {
      if (commaExpected && !checkMatches(builder, COMMA, "javascript.parser.message.expected.tuple.comma.or.rbracket")) {
        result = false;
        break;
      }

      if (builder.getTokenType() == COMMA) {
        builder.error(getTypeNameExpectedMessage());
        while (builder.getTokenType() == COMMA) {
          builder.advanceLexer();
        }
      }

      if (builder.getTokenType() == RBRACKET) {
        break;
      }

      PsiBuilder.Marker mark = null;
      // A rest element '...' is wrapped in SPREAD_TYPE; the optional '?' is recognized only on
      // elements without it.
      if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
        mark = builder.mark();
        builder.advanceLexer();
      }
      if (parseType()) {
        if (mark != null) mark.done(TypeScriptElementTypes.SPREAD_TYPE);
        else {
          if (builder.getTokenType() == QUEST) {
            // optional element
            builder.advanceLexer();
          }
        }

        commaExpected = true;
      } else {
        result = false;
        if (mark != null) mark.drop();
        break;
      }
    }

    // Also reached at end of input, where the missing ']' is reported.
    if (!checkMatches(builder, RBRACKET, "javascript.parser.message.expected.rbracket")) {
      result = false;
    }
    return result;
  }

  /**
   * Checks the '{' here because the overload below consumes the opening token without checking it.
   */
  public boolean parseObjectType() {
    if (builder.getTokenType() != LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      return false;
    }

    return parseObjectType(RBRACE, "javascript.parser.message.missing.rbrace");
  }

  /**
   * MAPPED_TYPE is closed even when the body fails, keeping the partial parse inside one node.
   */
  public boolean parseMappedType() {
    PsiBuilder.Marker mark = builder.mark();

    boolean result = parseMappedTypeNoMarker();

    mark.done(TypeScriptElementTypes.MAPPED_TYPE);
    return result;
  }

  /**
   * Pure lookahead, consuming nothing. Trace `{ -readonly [K in`: '-' at 1 moves the check to 2,
   * 'readonly' moves it to 3, then '[' at 3, identifier K at 4 and 'in' at 5 give true. `{ [key:
   * string]: T }` fails because ':' follows the identifier instead of 'in', so it is parsed as an
   * object type.
   */
  protected boolean isStartOfMappedType() {
    // expects after '{': [+|-] [readonly] '[' identifier 'in'

    int startCheckIndex = 1;

    // possible readonly +/-
    IElementType type = builder.lookAhead(startCheckIndex);
    if (type == PLUS || type == MINUS) {
      type = builder.lookAhead(startCheckIndex + 1);
      startCheckIndex++;
    }

    if (type == READONLY_KEYWORD) startCheckIndex++;

    IElementType nextToken = builder.lookAhead(startCheckIndex);
    if (nextToken == null) return false;
    if (nextToken != LBRACKET) return false;

    IElementType afterNext = builder.lookAhead(startCheckIndex + 1);
    if (!isIdentifierToken(afterNext)) return false;

    return builder.lookAhead(startCheckIndex + 2) == IN_KEYWORD;
  }

  protected boolean parseMappedTypeNoMarker() {
    if (!checkMatches(builder, LBRACE, "javascript.parser.message.expected.lbrace")) return false;

    IElementType tokenType = builder.getTokenType();
    boolean mustHaveReadonly = false;
    // A '+' or '-' before the brackets must be followed by 'readonly'; without a sign, 'readonly'
    // is optional.
    if (tokenType == PLUS || tokenType == MINUS) {
      builder.advanceLexer();
      mustHaveReadonly = true;
    }
    if (!mustHaveReadonly && builder.getTokenType() == JSTokenTypes.READONLY_KEYWORD) {
      builder.advanceLexer();
    }

    if (mustHaveReadonly && !checkMatches(builder, JSTokenTypes.READONLY_KEYWORD, "javascript.parser.message.expected.readonly")) {
      return false;
    }

    if (!checkMatches(builder, LBRACKET, "javascript.parser.message.expected.lbracket")) {
      return false;
    }

    if (!parseMappedTypeParameter()) return false;

    if (!checkMatches(builder, RBRACKET, "javascript.parser.message.expected.rbracket")) return false;

    boolean mustHaveQuestion = false;
    tokenType = builder.getTokenType();
    // After ']' the same rule applies to '?': a '+' or '-' requires it, and without a sign it is
    // optional.
    if (tokenType == PLUS || tokenType == MINUS) {
      builder.advanceLexer();
      mustHaveQuestion = true;
    }

    if (!mustHaveQuestion && builder.getTokenType() == QUEST) {
      builder.advanceLexer();
    }

    if (mustHaveQuestion && !checkMatches(builder, QUEST, "javascript.parser.message.expected.question")) {
      return false;
    }

    // The ': T' annotation is optional; a separator check follows and then '}' is required.
    tryParseType();
    myJavaScriptParser.getStatementParser().forceCheckForSemicolon();

    return checkMatches(builder, RBRACE, "javascript.parser.message.expected.rbrace");
  }

  /**
   * Parses `K in C` into MAPPED_TYPE_PARAMETER. When the name or 'in' is missing the marker is
   * dropped, so no partial parameter node is left.
   */
  protected boolean parseMappedTypeParameter() {
    PsiBuilder.Marker parameter = builder.mark();

    if (!isIdentifierToken(builder.getTokenType())) {
      parameter.drop();
      return false;
    }
    builder.advanceLexer();

    if (!checkMatches(builder, IN_KEYWORD, "javascript.parser.message.expected.in")) {
      parameter.drop();
      return false;
    }

    boolean result = parseType();

    parameter.done(TypeScriptElementTypes.MAPPED_TYPE_PARAMETER);

    return result;
  }

  /**
   * Consumes the opening token unchecked and parses members until rBraceType. At end of input it
   * reports the given message and still closes OBJECT_TYPE. The unknown-token branch of
   * parseTypeMember consumes one token, so stray tokens inside the braces are skipped one at a
   * time.
   */
  protected final boolean parseObjectType(@NotNull IElementType rBraceType,
                                    @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String missingRBraceMessageKey) {
    PsiBuilder.Marker marker = builder.mark();

    builder.advanceLexer();

    // properties
    boolean result = true;
    while (builder.getTokenType() != rBraceType) {
      if (builder.eof()) {
        builder.error(JSBundle.message(missingRBraceMessageKey));
        marker.done(TypeScriptElementTypes.OBJECT_TYPE);
        return false;
      }
      result &= parseTypeMember();
    }

    builder.advanceLexer();

    marker.done(TypeScriptElementTypes.OBJECT_TYPE);
    return result;
  }

  /**
   * Returns false when the current token is end of input, ',', ';', '?', ':' or '(' or follows a
   * line break, and true otherwise. parseTypeMember passes it to parseModifiers together with
   * TYPE_MEMBER_MODIFIERS.
   */
  protected static final Predicate<PsiBuilder> AFTER_TYPE_MEMBER_MODIFIERS_PREDICATE = builder -> {
    IElementType type = builder.getTokenType();
    if (type == null || type == COMMA || type == SEMICOLON || type == QUEST || type == COLON || type == LPAR) {
      return false;
    }
    if (hasSemanticLinefeedBefore(builder)) {
      return false;
    }

    return true;
  };

  /**
   * 'readonly' is the only modifier accepted on type members.
   */
  private static final JSModifiersStructure TYPE_MEMBER_MODIFIERS = new JSModifiersStructureLeaf(JSTokenTypes.READONLY_KEYWORD);

  protected boolean parseTypeMember() {
    // The member marker opens before the modifiers so they end up inside the member node.
    PsiBuilder.Marker typeMember = builder.mark();

    myJavaScriptParser.parseModifiers(TYPE_MEMBER_MODIFIERS, true, AFTER_TYPE_MEMBER_MODIFIERS_PREDICATE);

    return parseTypeMember(typeMember);
  }

  /**
   * Dispatch on the first token. '(' or '<', or 'new' followed by one of them, gives
   * CALL_SIGNATURE. A property-name token is consumed and continues as a property or method. '['
   * gives INDEX_SIGNATURE for `[k: T]`, otherwise a computed name such as `[Symbol.iterator]()`.
   * Any other token is reported, consumed and dropped.
   */
  protected final boolean parseTypeMember(@NotNull PsiBuilder.Marker typeMember) {
    final IElementType firstToken = builder.getTokenType();

    final boolean result;
    if (isFunctionHeaderStart(firstToken) || firstToken == NEW_KEYWORD && isFunctionHeaderStart(builder.lookAhead(1))) {
      result = parseFunctionHeaderNoMarker(typeMember, JSStubElementTypes.CALL_SIGNATURE);
    }
    else if (JSKeywordSets.PROPERTY_NAMES.contains(firstToken)) {
      myJavaScriptParser.getExpressionParser().advancePropertyName(firstToken);
      result = parseInterfaceSimplePropertyOrFunction(typeMember);
    }
    else if (firstToken == LBRACKET) {
      if (isIndexSignatureProperty()) {
        result = parseIndexSignatureNoMarker(typeMember, false);
      }
      else {
        myJavaScriptParser.getExpressionParser().parsePropertyName();
        result = parseInterfaceSimplePropertyOrFunction(typeMember);
      }
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.member"));
      builder.advanceLexer();
      typeMember.drop();
      result = false;
    }

    // The separator check runs after every member, including one that failed.
    forceCheckForSemicolonOrComma();

    return result;
  }

  /**
   * Subclass hook for which tokens start a call or method signature.
   */
  protected boolean isFunctionHeaderStart(IElementType token) {
    return token == LPAR || token == LT;
  }

  /**
   * Accepts a semicolon, a comma or a preceding line break between members; only when all three
   * are absent is the newline-or-semicolon error reported.
   */
  protected void forceCheckForSemicolonOrComma() {
    boolean checkForSemicolon = myJavaScriptParser.getStatementParser().checkForSemicolon();
    if (!checkForSemicolon) {
      boolean checkForComma = checkForComma();
      if (!checkForComma) {
        if (!hasSemanticLinefeedBefore(builder)) {
          builder.error(JSBundle.message("javascript.parser.message.expected.newline.or.semicolon"));
        }
      }
    }
  }

  private boolean checkForComma() {
    IElementType tokenType = builder.getTokenType();
    if (tokenType == COMMA) {
      builder.advanceLexer();
      return true;
    }

    return false;
  }

  /**
   * The caller has already consumed the member name. An optional '?' follows; '(' or '<' then
   * makes a method signature, anything else a PROPERTY_SIGNATURE with an optional ': T'. The edge
   * binders decide which neighbouring comments and whitespace the node takes in, here
   * INCLUDE_DOC_COMMENT_AT_LEFT on the left.
   */
  public boolean parseInterfaceSimplePropertyOrFunction(PsiBuilder.Marker propertyMarker) {
    if (builder.getTokenType() == QUEST) builder.advanceLexer();

    if (isFunctionHeaderStart(builder.getTokenType())) {
      parseFunctionHeaderNoMarker(propertyMarker, getFunctionSignatureElementType());
    }
    else {
      if (builder.getTokenType() == COLON) {
        tryParseType();
      }
      propertyMarker.done(TypeScriptElementTypes.PROPERTY_SIGNATURE);
      propertyMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
    return true;
  }

  /**
   * Subclass hook for the node type of method signatures inside object types.
   */
  @NotNull
  protected IElementType getFunctionSignatureElementType() {
    return JSStubElementTypes.FUNCTION_SIGNATURE;
  }

  /**
   * Pure lookahead for `[name:`, which separates index signatures from computed property names.
   */
  public boolean isIndexSignatureProperty() {
    IElementType firstToken = builder.getTokenType();
    if (firstToken != LBRACKET) return false;
    IElementType secondToken = builder.lookAhead(1);
    if (!isIdentifierToken(secondToken)) return false;
    final IElementType thirdToken = builder.lookAhead(2);
    return thirdToken == COLON;
  }

  /**
   * Unlike function types, the return type here is introduced by ':' rather than '=>'. With no
   * ':', || short-circuits and the header counts as complete.
   */
  private boolean parseFunctionHeaderNoMarker(final PsiBuilder.Marker property,
                                              final IElementType callSignature) {
    if (builder.getTokenType() == NEW_KEYWORD) {
      builder.advanceLexer();
    }

    assert isFunctionHeaderStart(builder.getTokenType());

    boolean result = parseFunctionParameterList();
    result &= builder.getTokenType() != COLON || tryParseType();

    property.done(callSignature);
    property.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);

    return result;
  }

  protected boolean parseFunctionParameterList() {
    return myJavaScriptParser.getFunctionParser().parseParameterList(false);
  }

  /**
   * Uses this parser's builder and requires the key name to be an identifier.
   */
  public boolean parseIndexSignatureNoMarker(PsiBuilder.Marker property, boolean checkSemicolon) {
    return parseIndexSignatureNoMarker(property, builder, myJavaScriptParser, checkSemicolon, true);
  }


  /**
   * Parses `[key: K]: V` into INDEX_SIGNATURE on the given builder. The `key:` part is present
   * only when the token after '[' is followed by ':'; otherwise the brackets hold just a type.
   * requireVarName decides whether that key must be an identifier token. On a missing ':' or ']'
   * the marker is dropped rather than closed.
   */
  public static boolean parseIndexSignatureNoMarker(PsiBuilder.Marker property, PsiBuilder builder, ES6Parser parser, boolean checkSemicolon, boolean requireVarName) {
    assert builder.getTokenType() == LBRACKET;
    builder.advanceLexer();

    final boolean isVarWithType = builder.lookAhead(1) == COLON;
    if (isVarWithType) {
      if (requireVarName && !parser.isIdentifierToken(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.name"));
        property.drop();
        return false;
      }
      builder.advanceLexer();
      if (builder.getTokenType() != COLON) {
        builder.error(JSBundle.message("javascript.parser.message.expected.colon"));
        property.drop();
        return false;
      }
      builder.advanceLexer();
    }

    boolean result = parser.getTypeParser().parseType();

    if (builder.getTokenType() != RBRACKET) {
      builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
      property.drop();
      return false;
    }
    builder.advanceLexer();

    // The value type ': V' is optional; without ':', || skips it.
    result &= (builder.getTokenType() != COLON || parser.getTypeParser().tryParseType());

    if (checkSemicolon) parser.getStatementParser().forceCheckForSemicolon();

    property.done(TypeScriptElementTypes.INDEX_SIGNATURE);
    property.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);

    return result;
  }

  protected boolean isStartOfType() {
    return isStartOfType(builder.getTokenType(), 0);
  }

  /**
   * Pure lookahead; startIndex is token's offset from the current position, so nested checks read
   * the right tokens. For '(' it tries the function-type check and then recurses one token
   * further: `((A` reaches A at offset 2 and returns true. parseArrayTypeSuffix uses it to tell
   * `T[K]` from `T[]`.
   */
  protected boolean isStartOfType(IElementType token, int startIndex) {
    IElementType type = token;
    if (type == null) return false;
    if (NON_REFERENCE_PRIMITIVE_TYPES.contains(type)) return true;
    if (JSKeywordSets.PRIMITIVE_TYPES.contains(type)) return true;
    if (THIS_KEYWORD == type) return true;
    if (TYPEOF_KEYWORD == type) return true;
    if (NEW_KEYWORD == type) return true;
    if (STRING_LITERALS.contains(type)) return true;
    if (NUMERIC_LITERAL == type) return true;
    if (TRUE_KEYWORD == type) return true;
    if (FALSE_KEYWORD == type) return true;
    if (LBRACE == type) return true;
    if (LBRACKET == type) return true;
    if (LT == type) return true;
    if (MINUS == type && builder.lookAhead(startIndex + 1) == NUMERIC_LITERAL) return true;


    if (type == LPAR) {
      if (isFunctionTypeExpected(startIndex)) return true;

      IElementType lookAheadElement = builder.lookAhead(startIndex + 1);
      if (lookAheadElement == RPAR) return true;
      return isStartOfType(lookAheadElement, startIndex + 1);
    }

    return isIdentifierToken(type);
  }

  /**
   * With no '<' this returns true without consuming anything. Parses `<T, U extends X = Y>` and
   * accepts a trailing comma as in `<T,>`. A missing comma drops the list marker and returns false
   * with the rest unparsed. A failed parameter still consumes one token so the loop makes
   * progress.
   */
  @Override
  public boolean tryParseTypeParameterList() {
    boolean result = true;
    if (builder.getTokenType() == LT) {
      PsiBuilder.Marker typeParameterList = builder.mark();

      builder.advanceLexer();

      boolean first = true;

      while (builder.getTokenType() != GT && !builder.eof()) {
        if (!first && !checkMatches(builder, COMMA, "javascript.parser.message.expected.comma")) {
          typeParameterList.drop();
          return false;
        }

        if (!first && builder.getTokenType() == GT) {
          break;
        }

        boolean typeParameterParsed = parseTypeParameter();

        result &= typeParameterParsed;
        if (!typeParameterParsed) {
          builder.advanceLexer();
        }

        first = false;
      }

      // Consumes the closing '>' after the loop.
      builder.advanceLexer();

      typeParameterList.done(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
    }
    return result;
  }

  /**
   * Reads a name, then an optional `extends C` wrapped as TYPE_PARAMETER_CONSTRAINT and an
   * optional `= D` wrapped as TYPE_PARAMETER_DEFAULT. Once the name is read it returns true
   * whatever the constraint and default produce.
   */
  protected boolean parseTypeParameter() {
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      return false;
    }

    final PsiBuilder.Marker typeParameter = builder.mark();

    builder.advanceLexer();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      builder.advanceLexer();

      final PsiBuilder.Marker constraint = builder.mark();

      parseType();

      constraint.done(TypeScriptElementTypes.TYPE_PARAMETER_CONSTRAINT);
    }

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();

      final PsiBuilder.Marker defaultType = builder.mark();
      parseType();
      defaultType.done(TypeScriptElementTypes.TYPE_PARAMETER_DEFAULT);
    }

    typeParameter.done(TypeScriptElementTypes.TYPE_PARAMETER);
    return true;
  }

  /**
   * Speculative parse: it reads `<...>` with revert enabled, then keeps the list only if the next
   * token fits a type-argument context. Otherwise rollbackTo undoes everything, so `a < b > c` is
   * left for expression parsing, while `foo<T>(x)` keeps its arguments because '(' follows.
   */
  public boolean parseOptionalTypeArgumentList() {
    if (builder.getTokenType() == JSTokenTypes.LT) {
      final PsiBuilder.Marker marker = builder.mark();

      if (myJavaScriptParser.getTypeParser().tryParseTypeArgumentList(true)) {
        final IElementType tokenType = builder.getTokenType();
        if (isAcceptableTokenTypeAfterTypeArguments(tokenType)) {
          marker.drop();
          return true;
        }
      }

      marker.rollbackTo();
    }

    return false;
  }

  /**
   * Besides the forms listed below, end of input, '^' and '}' are also accepted; any other
   * following token, such as an identifier, rejects the type-argument reading.
   */
  protected boolean isAcceptableTokenTypeAfterTypeArguments(IElementType tokenType) {
    //Here are some examples to deal with
    // foo<undefined>()
    // foo<undefined>``
    // foo<undefined>;
    // foo<undefined>)
    // foo<undefined>]
    // foo<undefined>:
    // foo<undefined>?
    // foo<undefined>==
    // foo<undefined>!=
    // foo<undefined>===
    // foo<undefined>!==
    // foo<undefined>&&
    // foo<undefined>&
    // foo<undefined>|
    // foo<undefined>||
    // foo<undefined>.

    return tokenType == null ||
           tokenType == LPAR ||
           tokenType == BACKQUOTE ||
           tokenType == SEMICOLON ||
           tokenType == RPAR ||
           tokenType == RBRACKET ||
           tokenType == COLON ||
           tokenType == QUEST ||
           tokenType == EQEQ ||
           tokenType == EQEQEQ ||
           tokenType == NE ||
           tokenType == NEQEQ ||
           tokenType == ANDAND ||
           tokenType == AND ||
           tokenType == OR ||
           tokenType == OROR ||
           tokenType == DOT ||
           tokenType == XOR ||
           tokenType == RBRACE;
  }

  /**
   * A '<' after a line break is ignored unless allowNewLine is set. With revert true, a missing
   * comma or a failed argument rolls the whole list back and returns false, restoring the
   * position. With revert false, failures add up in result and parsing goes on, while a missing
   * comma drops the marker and keeps the tokens consumed so far.
   */
  @Override
  public boolean tryParseTypeArgumentList(boolean revert, boolean allowNewLine) {
    boolean result = true;
    if (builder.getTokenType() == LT && (allowNewLine || !hasSemanticLinefeedBefore(builder))) {
      PsiBuilder.Marker typeArgumentList = builder.mark();

      builder.advanceLexer();

      boolean first = true;

      while (builder.getTokenType() != GT && !builder.eof()) {
        if (!first) {
          if (!checkMatches(builder, COMMA, "javascript.parser.message.expected.comma")) {
            if (revert) typeArgumentList.rollbackTo();
            else typeArgumentList.drop();
            return false;
          }

          if (builder.getTokenType() == GT) {
            break;
          }
        }

        result &= parseTypeInGenericArgument();
        if (!result && revert) {
          typeArgumentList.rollbackTo();
          return false;
        }

        first = false;
      }

      // Consumes the closing '>'.
      builder.advanceLexer();

      typeArgumentList.done(TypeScriptElementTypes.TYPE_ARGUMENT_LIST);
    }
    return result;
  }

  /**
   * `Name = Type` is wrapped as NAMED_GENERIC_ARGUMENT_TYPE; the two advances skip the name and
   * '='. The type itself is parsed through the owning parser's type parser.
   */
  public boolean parseTypeInGenericArgument() {
    PsiBuilder.Marker outer = null;
    if (isIdentifierToken(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.EQ) {
      outer = builder.mark();

      builder.advanceLexer();
      builder.advanceLexer();
    }

    boolean result = myJavaScriptParser.getTypeParser().parseType();

    if (outer != null) {
      outer.done(TypeScriptElementTypes.NAMED_GENERIC_ARGUMENT_TYPE);
    }

    return result;
  }

  @Override
  public boolean parseTypeAliasType() {
    // Requires '=' and then parses the aliased type.
    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
      return false;
    }
    builder.advanceLexer();
    return parseType();
  }

  @Override
  @NotNull
  protected String getTypeNameExpectedMessage() {
    return JSBundle.message("javascript.parser.message.expected.typename");
  }
}
