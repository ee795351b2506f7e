// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of the VM.
 */
public interface Value {
  @NotNull
  ValueType getType();

  /**
   * The text of a primitive value, or the description of an object (null when the VM gave none).
   */
  @Nullable
  String getValueString();
}
