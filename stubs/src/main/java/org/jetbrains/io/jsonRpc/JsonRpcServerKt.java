// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.jsonRpc;

import org.jetbrains.annotations.NotNull;

public final class JsonRpcServerKt {
  private JsonRpcServerKt() {
  }

  /**
   * Registers the JSON-RPC domains contributed by extensions; none are contributed here.
   */
  public static void registerFromEp(@NotNull JsonRpcServer server) {
  }
}
