// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.connection;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Vm;

/**
 * A connection to a debuggee VM; the VM is there once the connection is open.
 */
public abstract class VmConnection<T extends Vm> {
  private volatile T myVm;

  @Nullable
  public T getVm() {
    return myVm;
  }

  protected void setVm(@Nullable T vm) {
    myVm = vm;
  }
}
