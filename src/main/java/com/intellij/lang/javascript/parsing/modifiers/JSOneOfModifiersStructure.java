package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * One slot filled by one of several modifier tokens.
 * <p>
 * An exclusive slot (the default) takes at most one of its tokens. A non-exclusive slot takes any of its
 * tokens, each at most once and in any order (e.g. TypeScript's {@code static readonly} and
 * {@code readonly static}); the validation reports the combinations the language does not allow.
 */
public class JSOneOfModifiersStructure extends JSModifiersStructure {
  private final boolean myExclusive;
  @NotNull private final TokenSet myTokenTypes;

  public JSOneOfModifiersStructure(@NotNull IElementType... tokenTypes) {
    this(true, tokenTypes);
  }

  public JSOneOfModifiersStructure(boolean exclusive, @NotNull IElementType... tokenTypes) {
    myExclusive = exclusive;
    myTokenTypes = TokenSet.create(tokenTypes);
  }

  @Override
  public boolean parseOptimistically(@NotNull PsiBuilder builder) {
    boolean consumed = false;
    Set<IElementType> seen = new HashSet<>();
    // A repeated token fails seen.add, so "static static" stops after the first. An exclusive slot
    // stops after one token anyway.
    while (myTokenTypes.contains(builder.getTokenType()) && seen.add(builder.getTokenType())) {
      advanceModifier(builder);
      consumed = true;
      if (myExclusive) break;
    }
    return consumed;
  }

  @Override
  public boolean parse(@NotNull PsiBuilder builder, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers) {
    return parse(builder, isPossibleStateAfterModifiers, new HashSet<>());
  }

  private boolean parse(@NotNull PsiBuilder builder,
                        @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers,
                        @NotNull Set<IElementType> seen) {
    IElementType tokenType = builder.getTokenType();
    // A token may be taken if it belongs to the slot, has not been taken yet, and, for an
    // exclusive slot, nothing was taken before.
    boolean mayTake = myTokenTypes.contains(tokenType) && !seen.contains(tokenType) && (!myExclusive || seen.isEmpty());
    if (mayTake) {
      PsiBuilder.Marker marker = builder.mark();
      Boolean previousContext = advanceModifier(builder);
      seen.add(tokenType);
      // The recursion first tries to take more tokens of this slot, so the longest run that fits
      // wins. Only when it fails is this token given back.
      if (parse(builder, isPossibleStateAfterModifiers, seen)) {
        marker.drop();
        return true;
      }
      // Removed from seen as well, so the shorter run is tried with the state it had before.
      seen.remove(tokenType);
      marker.rollbackTo();
      restoreContext(builder, tokenType, previousContext);
    }
    // Reached with no token taken or after giving one back; the rest must fit from here.
    return isPossibleStateAfterModifiers.test(builder);
  }

  @Override
  public void resetContexts(@NotNull PsiBuilder builder) {
    // Clears the context of every token of the slot, whether taken or not.
    for (IElementType tokenType : myTokenTypes.getTypes()) {
      setContext(builder, tokenType, false);
    }
  }
}
