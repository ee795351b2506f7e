// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.connection;

import java.net.InetSocketAddress;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.debugger.Vm;

/**
 * A connection to a debuggee VM over a socket; no protocol is spoken here, so opening fails.
 */
public abstract class RemoteVmConnection<VmT extends Vm> extends VmConnection<VmT> {
  @NotNull
  public Promise<VmT> open(@NotNull InetSocketAddress address) {
    return Promises.rejectedPromise("Cannot connect to " + address);
  }
}
