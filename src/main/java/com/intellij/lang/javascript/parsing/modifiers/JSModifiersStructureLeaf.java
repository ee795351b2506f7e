/*
 * Handles one optional modifier token. The fast pass takes the token whenever it is present. The
 * careful pass first tries it as a modifier, then leaves it for whatever follows. For example,
 * with async and a predicate that needs a function, "async function" keeps async, while "async ("
 * first rolls back to test whether async itself can start what follows.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A single optional modifier token.
 */
public class JSModifiersStructureLeaf extends JSModifiersStructure {
  @NotNull private final IElementType myTokenType;

  public JSModifiersStructureLeaf(@NotNull IElementType tokenType) {
    myTokenType = tokenType;
  }

  @Override
  public boolean parseOptimistically(@NotNull PsiBuilder builder) {
    if (builder.getTokenType() != myTokenType) return false;
    advanceModifier(builder);
    return true;
  }

  @Override
  public boolean parse(@NotNull PsiBuilder builder, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers) {
    if (builder.getTokenType() == myTokenType) {
      PsiBuilder.Marker marker = builder.mark();
      Boolean previousContext = advanceModifier(builder);
      // The predicate sees the builder just after the modifier.
      if (isPossibleStateAfterModifiers.test(builder)) {
        marker.drop();
        return true;
      }
      // Rolling back moves the lexer only, so the context that advanceModifier set is put back by
      // hand.
      marker.rollbackTo();
      restoreContext(builder, myTokenType, previousContext);
    }
    // the modifier is left out: the token is read as whatever follows the modifiers
    return isPossibleStateAfterModifiers.test(builder);
  }

  @Override
  public void resetContexts(@NotNull PsiBuilder builder) {
    // This clears only the key of this leaf's token, and does nothing if the token has none.
    setContext(builder, myTokenType, false);
  }
}
