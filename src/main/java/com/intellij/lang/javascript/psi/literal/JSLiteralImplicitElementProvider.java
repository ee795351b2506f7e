package com.intellij.lang.javascript.psi.literal;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;

import org.jetbrains.annotations.NotNull;

/**
 * Adds implicit elements for a string literal passed to a call of a method of some name.
 */
public interface JSLiteralImplicitElementProvider {
  /**
   * The argument is a string literal passed to callExpression; results go into outIndexingData,
   * not a return value.
   */
  void fillIndexingData(@NotNull JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData);
}
