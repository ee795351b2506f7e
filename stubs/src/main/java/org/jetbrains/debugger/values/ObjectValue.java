// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Variable;

import java.util.List;

/**
 * An object of the VM, whose properties are fetched on request.
 */
public interface ObjectValue extends Value {
  @Nullable
  String getClassName();

  @NotNull
  Promise<List<Variable>> getProperties();
}
