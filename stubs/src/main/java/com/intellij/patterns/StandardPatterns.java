// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardPatterns {
  @NotNull
  public static StringPattern string() {
    return new StringPattern();
  }

  @NotNull
  public static <T> ObjectPattern.Capture<T> instanceOf(@NotNull Class<T> aClass) {
    return new ObjectPattern.Capture<>(aClass);
  }

  /**
   * Matches what any of the patterns matches.
   */
  @SafeVarargs
  @NotNull
  public static <E> ElementPattern<E> or(@NotNull ElementPattern<? extends E>... patterns) {
    return new ObjectPattern.Capture<>(new InitialPatternCondition<E>((Class<E>)Object.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        for (ElementPattern<? extends E> pattern : patterns) {
          if (pattern.accepts(o, context)) return true;
        }
        return false;
      }
    });
  }
}
