/*
 * A stateless flow step that throws away the incoming type and returns the variable's declared
 * type taken from the apply context. It adds no nullability marks, and one shared instance is
 * exposed.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The operation that gives the declared type of the variable, as at its declaration; nothing in
 * the flow changed it.
 */
public final class JSDeclaredTypeOperation implements JSTypeOperation {
  /**
   * The single instance; the constructor is private, so a class test finds every use.
   */
  public static final JSTypeOperation DECLARED_TYPE = new JSDeclaredTypeOperation();

  private JSDeclaredTypeOperation() {
  }

  public static boolean isDeclaredTypeOperation(@Nullable JSTypeOperation operation) {
    return operation instanceof JSDeclaredTypeOperation;
  }

  @NotNull
  @Override
  public JSType apply(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // The type passed in is ignored, so earlier narrowing has no effect on the result.
    return context.getDeclaredType();
  }

  @NotNull
  @Override
  public Set<JSDecoratedType.TypeDecoration> inferTypeDecorators(@NotNull JSInferDecoratorsContext context) {
    // Adds no nullability marks of its own.
    return Collections.emptySet();
  }

  @Override
  public String toString() {
    return "DECLARED_TYPE";
  }
}
