package com.intellij.lang.javascript.psi;

import java.util.Arrays;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public interface JSArrayLiteralExpression extends JSExpression {
  @NotNull
  JSExpression[] getExpressions();

  @NotNull
  default Stream<JSExpression> getExpressionStream() {
    // Built from getExpressions() anew on every call.
    return Arrays.stream(getExpressions());
  }

  default boolean isEmpty() {
    return getExpressions().length == 0;
  }

  /**
   * The position of the expression among the elements, or -1 if it is none of them.
   */
  default int indexOf(@NotNull JSExpression expression) {
    final JSExpression[] expressions = getExpressions();
    for (int i = 0; i < expressions.length; i++) {
      // Compared by identity, so only that very element matches, not an equal one.
      if (expressions[i] == expression) return i;
    }
    return -1;
  }
}
