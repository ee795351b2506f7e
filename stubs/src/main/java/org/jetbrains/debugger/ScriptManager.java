// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

/**
 * The scripts a VM has loaded.
 */
public interface ScriptManager {
  /**
   * The text of the script as the VM runs it.
   */
  @NotNull
  Promise<String> getSource(@NotNull Script script);
}
