// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.Nullable;

/**
 * A test on an object: its class and the conditions added to the pattern.
 */
public interface ElementPattern<T> {
  boolean accepts(@Nullable Object o);

  boolean accepts(@Nullable Object o, ProcessingContext context);
}
