package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes which modifier tokens may precede a declaration and in which order.
 * <p>
 * A structure is shared by all parses, so it keeps no state of its own: what a consumed modifier tells the
 * function parser (async, generator, accessor) goes into the builder's user data, the "contexts".
 */
public abstract class JSModifiersStructure {

  /**
   * The fast pass: takes every modifier token that fits the structure, without looking at what follows.
   *
   * @return whether any token was consumed
   */
  public abstract boolean parseOptimistically(@NotNull PsiBuilder builder);

  /**
   * The careful pass: takes the longest run of modifiers after which {@code isPossibleStateAfterModifiers}
   * holds. When no run satisfies it, the builder is left where it was and false is returned.
   * <p>
   * The predicate may itself parse (structures pass the rest of their slots as the predicate), but when it
   * answers false it must leave the builder where it found it.
   */
  public abstract boolean parse(@NotNull PsiBuilder builder, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers);

  /**
   * Clears the contexts that the modifiers of this structure set on the builder.
   */
  public abstract void resetContexts(@NotNull PsiBuilder builder);

  /**
   * Consumes the current token as a modifier and records its context.
   *
   * @return the context the token had before, for {@link #restoreContext} when the modifier is given back
   */
  @Nullable
  protected static Boolean advanceModifier(@NotNull PsiBuilder builder) {
    IElementType tokenType = builder.getTokenType();
    Key<Boolean> key = getContextKey(tokenType);
    // The old value is read before the token is consumed, so a rollback can put it back exactly,
    // null included.
    Boolean previous = key != null ? builder.getUserData(key) : null;
    builder.advanceLexer();
    // The token type was captured before advancing, since advancing moves the builder to the next
    // token.
    setContext(builder, tokenType, true);
    return previous;
  }

  /**
   * Puts back the context a modifier had before {@link #advanceModifier} took it.
   */
  protected static void restoreContext(@NotNull PsiBuilder builder, IElementType tokenType, @Nullable Boolean previous) {
    Key<Boolean> key = getContextKey(tokenType);
    if (key != null) {
      // A null previous value removes the value the modifier put there.
      builder.putUserData(key, previous);
    }
  }

  /**
   * Records (or clears) what the modifier {@code tokenType} tells the function parser that follows.
   */
  protected static void setContext(@NotNull PsiBuilder builder, IElementType tokenType, boolean set) {
    Key<Boolean> key = getContextKey(tokenType);
    if (key == null) return;
    // Clearing leaves HAD_GET_SET without a value, while the other keys get an explicit FALSE.
    if (key == FunctionParser.HAD_GET_SET) {
      builder.putUserData(key, set ? Boolean.TRUE : null);
    }
    else {
      builder.putUserData(key, set ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  /**
   * Async marks the function that follows as async, {@code *} as a generator, get and set as an accessor.
   */
  @Nullable
  private static Key<Boolean> getContextKey(IElementType tokenType) {
    if (tokenType == JSTokenTypes.ASYNC_KEYWORD) return ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY;
    if (tokenType == JSTokenTypes.MULT) return FunctionParser.IS_GENERATOR_FUNCTION_KEY;
    if (JSTokenTypes.GET_SET.contains(tokenType)) return FunctionParser.HAD_GET_SET;
    // Other modifiers consume their token but set no context.
    return null;
  }
}
