// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

/**
 * A named value: a variable of a scope or a property of an object.
 */
public interface Variable {
  @NotNull
  String getName();

  /**
   * Null while the value is not known yet.
   */
  @Nullable
  Value getValue();
}
