// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named test that a pattern adds to its class test.
 */
public abstract class PatternCondition<T> {
  private final String myDebugMethodName;

  public PatternCondition(@Nullable @NonNls String debugMethodName) {
    myDebugMethodName = debugMethodName;
  }

  public abstract boolean accepts(@NotNull T t, ProcessingContext context);

  @Override
  public String toString() {
    return String.valueOf(myDebugMethodName);
  }
}
