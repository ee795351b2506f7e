package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Why a type was not assignable to another: the chain of the checks that failed during one
 * assignability check, innermost first, kept in its processing context so an error message can
 * name the parts that do not fit.
 */
public final class JSTypesAssignableError {
  /**
   * At most one error per processing context; it is created on the first failed check.
   */
  private static final Key<JSTypesAssignableError> KEY = Key.create("JSTypesAssignableError");

  private final List<Mismatch> myChain = new ArrayList<>();

  /**
   * A failed check: the actual type does not fit the expected type.
   */
  private static final class Mismatch {
    @NotNull final JSType expected;
    /**
     * Null when there is no actual type to name.
     */
    @Nullable final JSType actual;

    Mismatch(@NotNull JSType expected, @Nullable JSType actual) {
      this.expected = expected;
      this.actual = actual;
    }
  }

  private JSTypesAssignableError() {
  }

  /**
   * Records the result of a check in the context: a failed check joins the chain; a check that
   * passes clears it (the failures found inside it did not matter).
   */
  public static void updateAssignableChain(@NotNull JSType expected, @Nullable JSType actual, boolean assignable,
                                           @NotNull ProcessingContext context) {
    JSTypesAssignableError error = context.get(KEY);
    if (assignable) {
      // The error object stays in the context; only its chain is emptied, so later failures start
      // a new chain.
      if (error != null) error.myChain.clear();
      return;
    }
    if (error == null) {
      error = new JSTypesAssignableError();
      context.put(KEY, error);
    }
    // Inner checks finish before the outer ones, so they are added first: that is what makes the
    // chain innermost first.
    error.myChain.add(new Mismatch(expected, actual));
  }
}
