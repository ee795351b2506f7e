/*
 * Chains slots in order. Each slot's possible fillings are tested through a predicate built from
 * the slots after it. For static then async on "static async foo", slot 0 takes static and asks
 * slot 1, which takes async and asks the caller's predicate. If that fails, slot 1 gives async
 * back and retests.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Slots that may each be filled or left empty, in the given order.
 */
public class JSOrderedModifiersStructure extends JSModifiersStructure {
  @NotNull private final JSModifiersStructure[] myChildren;

  public JSOrderedModifiersStructure(@NotNull JSModifiersStructure... children) {
    myChildren = children;
  }

  @Override
  public boolean parseOptimistically(@NotNull PsiBuilder builder) {
    boolean consumed = false;
    for (JSModifiersStructure child : myChildren) {
      // The |= operator is not short-circuit, so each later slot still gets its turn after an
      // earlier one consumed a token.
      consumed |= child.parseOptimistically(builder);
    }
    return consumed;
  }

  @Override
  public boolean parse(@NotNull PsiBuilder builder, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers) {
    return parseFrom(0, builder, isPossibleStateAfterModifiers);
  }

  private boolean parseFrom(int index, @NotNull PsiBuilder builder, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers) {
    // Once every slot has been passed, only the caller's predicate decides.
    if (index == myChildren.length) {
      return isPossibleStateAfterModifiers.test(builder);
    }
    // the later slots are tried for every way the current one can be filled
    return myChildren[index].parse(builder, b -> parseFrom(index + 1, b, isPossibleStateAfterModifiers));
  }

  @Override
  public void resetContexts(@NotNull PsiBuilder builder) {
    // Each child clears the keys of its own tokens.
    for (JSModifiersStructure child : myChildren) {
      child.resetContexts(builder);
    }
  }
}
