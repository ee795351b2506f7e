package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An operation that leaves the type as it is.
 */
public final class JSEmptyOperation implements JSTypeOperation {
  /**
   * The start of a chain that is applied to a given type rather than to a variable's declared type.
   */
  public static final JSTypeOperation START = new JSEmptyOperation("START");
  /**
   * No operation at all, e.g. a path of the flow that never reaches the reference; merges drop it.
   */
  public static final JSTypeOperation NO_OPERATION = new JSEmptyOperation("NO_OPERATION");

  /**
   * Tells START from NO_OPERATION, which behave alike here; code that must tell them apart
   * compares the instances.
   */
  @NotNull private final String myName;

  private JSEmptyOperation(@NotNull String name) {
    myName = name;
  }

  @NotNull
  @Override
  public JSType apply(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // Both instances return the incoming type unchanged.
    return type;
  }

  @NotNull
  @Override
  public Set<JSDecoratedType.TypeDecoration> inferTypeDecorators(@NotNull JSInferDecoratorsContext context) {
    // Adds no nullability marks of its own.
    return Collections.emptySet();
  }

  @NotNull
  @Override
  public String getName() {
    // Overrides the class-name default, which would be the same for both instances.
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
