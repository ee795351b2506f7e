// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.Value;

/**
 * The exception the VM stopped on.
 */
public interface ExceptionData {
  @NotNull
  Value getExceptionValue();

  /**
   * Whether no handler catches the exception, when the VM knows.
   */
  @NotNull
  ThreeState isUncaught();
}
