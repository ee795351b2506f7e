/*
 * Extends the base function parser with ES6 rules: it recognizes `async function` declarations,
 * parses a modifier list of decorators, `export`, `async` and `get`/`set`, and turns on
 * decorators, parameter initializers and trailing commas. The async flag travels through builder
 * user data. `parseAttributesList` sets `HAD_ASYNC_MODIFIER_KEY` when it consumes `async`. The
 * next function, arrow or parameter-list parse then reads and clears that key and moves its value
 * into `ASYNC_METHOD_KEY` for the duration of the superclass call. Afterwards it puts back the
 * previous `ASYNC_METHOD_KEY` value, so the modifier list must be parsed before the function it
 * belongs to.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ES6FunctionParser<T extends JavaScriptParser> extends FunctionParser<T> {

  public ES6FunctionParser(T parser) {
    super(parser);
  }

  /**
   * Holds one function's async modifier between the modifier-list parse and the body parse; a null
   * value means no async was consumed.
   */
  public static final Key<Boolean> HAD_ASYNC_MODIFIER_KEY = Key.create("js.asyncModifier");

  @Override
  public boolean parseFunctionNoMarker(Context context, @NotNull PsiBuilder.Marker functionMarker) {
    // Clearing the key before the superclass call keeps a function nested inside this one from
    // inheriting its async flag; saving and restoring `ASYNC_METHOD_KEY` returns the enclosing
    // function's value once this body is done.
    final Boolean hadAsync = builder.getUserData(HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(HAD_ASYNC_MODIFIER_KEY, null);
    final Boolean asyncMethod = builder.getUserData(ASYNC_METHOD_KEY);
    builder.putUserData(ASYNC_METHOD_KEY, hadAsync);
    final boolean result = super.parseFunctionNoMarker(context, functionMarker);
    builder.putUserData(ASYNC_METHOD_KEY, asyncMethod);
    return result;
  }

  @Override
  public boolean hasSupportDecorators() {
    return true;
  }

  @Override
  public boolean isFunctionDeclarationStart() {
    // For `async function f() {}` the lookahead finds `function`, so it matches; for `async (x) =>
    // x` the next token is `(`, so it does not.
    final IElementType tokenType = builder.getTokenType();
    return
      tokenType == JSTokenTypes.FUNCTION_KEYWORD ||
      (tokenType == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD);
  }

  @Override
  public boolean parseAttributesList() {
    final IElementType firstTokenType = builder.getTokenType();
    // A leading `[` returns false before any marker is made, so nothing is consumed.
    if (firstTokenType == JSTokenTypes.LBRACKET) return false;
    PsiBuilder.Marker modifierList = builder.mark();
    final boolean hadDecorators = tryParseES7Decorators();
    // With decorators under `export default`, the list closes right after the decorators, without
    // consuming `export`, `async` or `get`/`set`.
    if (hadDecorators && myJavaScriptParser.getStatementParser().isExportDefault()) {
      modifierList.done(getAttributeListElementType());
      return true;
    }
    boolean hadExport = false;
    if (builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD) {
      hadExport = true;
      builder.advanceLexer();
    }
    // `async` followed by `(` is not consumed as a modifier, so `async(...)` is left for later
    // parsing.
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) != JSTokenTypes.LPAR) {
      builder.advanceLexer();
      builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
    }
    // In `get x()` the `get` is consumed, since `x` can start a property name; in `get()` it is
    // left to be parsed as the name itself.
    if (!hadExport && JSTokenTypes.GET_SET.contains(builder.getTokenType()) && myJavaScriptParser.getExpressionParser().isPropertyNameStart(builder.lookAhead(1))) {
      builder.advanceLexer();
    }
    modifierList.done(getAttributeListElementType());
    return true;
  }

  @Override
  public boolean parseArrowFunctionWithoutModifiers(@NotNull PsiBuilder.Marker arrowFunction) {
    final Boolean asyncMethod = builder.getUserData(ASYNC_METHOD_KEY);
    // The generator state is captured before parsing and written back at the end, so the arrow
    // body cannot change the enclosing context's generator flag.
    final boolean inGenerator = isGeneratorContext();

    parseArrowFunctionAttributeList();

    final Boolean hadAsync = builder.getUserData(HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(HAD_ASYNC_MODIFIER_KEY, null);
    builder.putUserData(ASYNC_METHOD_KEY, hadAsync);

    final boolean result = super.parseArrowFunctionWithoutModifiers(arrowFunction);
    builder.putUserData(ASYNC_METHOD_KEY, asyncMethod);

    setIsGenerator(inGenerator);
    return result;
  }

  @Override
  protected boolean isValidFirstParameterStart(IElementType next) {
    if (!super.isValidFirstParameterStart(next)) return false;
    // When the candidate is `async`, a `(` or `*` two tokens ahead rejects it as a parameter
    // start.
    if (next == JSTokenTypes.ASYNC_KEYWORD) {
      final IElementType nextLookAhead = builder.lookAhead(2);
      return nextLookAhead != JSTokenTypes.LPAR && nextLookAhead != JSTokenTypes.MULT;
    }
    return true;
  }

  private static final JSModifiersStructure ARROW_FUNCTION_MODIFIERS = new JSModifiersStructureLeaf(JSTokenTypes.ASYNC_KEYWORD);

  protected void parseArrowFunctionAttributeList() {
    // Only a single `async` is allowed, and only when the predicate sees `(` or an identifier name
    // after it, as in `async x => x` or `async (x) => x`.
    myJavaScriptParser.parseModifiers(ARROW_FUNCTION_MODIFIERS, false, (builder) -> isAcceptableLambdaTokenAfterAsync(((PsiBuilder)builder).getTokenType()));
  }

  protected boolean isAcceptableLambdaTokenAfterAsync(final IElementType tokenType) {
    return tokenType == JSTokenTypes.LPAR || myJavaScriptParser.isIdentifierName(tokenType);
  }

  @Override
  protected boolean parseParameterListAndBody(PsiBuilder.Marker marker, IElementType elementTypeToAdvance) {
    // Same save, clear and restore of the async keys as in `parseFunctionNoMarker`, applied here
    // to parameter lists and bodies parsed directly.
    final Boolean hadAsync = builder.getUserData(HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(HAD_ASYNC_MODIFIER_KEY, null);
    final Boolean asyncMethod = builder.getUserData(ASYNC_METHOD_KEY);
    builder.putUserData(ASYNC_METHOD_KEY, hadAsync);
    boolean result = super.parseParameterListAndBody(marker, elementTypeToAdvance);
    builder.putUserData(ASYNC_METHOD_KEY, asyncMethod);
    return result;
  }

  @Override
  protected boolean hasParameterInitializers() {
    return true;
  }

  @Override
  public boolean allowLastCommaInParameterAndArgumentList() {
    return true;
  }
}
