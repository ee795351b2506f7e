// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.jsonRpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Calls the methods of connected JSON-RPC clients; there is no transport here, so calls are rejected.
 */
public class JsonRpcServer implements MessageServer {
  private final ClientManager myClientManager;

  public JsonRpcServer(@NotNull ClientManager clientManager) {
    myClientManager = clientManager;
  }

  @NotNull
  public ClientManager getClientManager() {
    return myClientManager;
  }

  @NotNull
  public <T> Promise<T> call(@NotNull Client client, @NotNull String domain, @NotNull String command, Object... params) {
    return Promises.rejectedPromise("Cannot call " + domain + "." + command + ": no connection");
  }

  /**
   * The message is dropped here; the host's server writes it to the client.
   */
  public void send(@NotNull Client client, @NotNull String domain, @NotNull String command, Object... params) {
  }
}
