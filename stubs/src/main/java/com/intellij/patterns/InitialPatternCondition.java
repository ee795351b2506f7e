// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first test of a pattern; by default the object must be of the accepted class.
 */
public abstract class InitialPatternCondition<T> {
  private final Class<T> myAcceptedClass;

  protected InitialPatternCondition(@NotNull Class<T> aAcceptedClass) {
    myAcceptedClass = aAcceptedClass;
  }

  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    return myAcceptedClass.isInstance(o);
  }
}
