// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.ide;

import org.jetbrains.annotations.NotNull;

/**
 * The host's built-in HTTP server; its port is taken from the {@code rpc.port} system property (63342 by default).
 */
public class BuiltInServerManager {
  private static final BuiltInServerManager INSTANCE = new BuiltInServerManager();

  @NotNull
  public static BuiltInServerManager getInstance() {
    return INSTANCE;
  }

  /**
   * Unlike the host, no server is started here; the port is only read.
   */
  public int getPort() {
    return Integer.getInteger("rpc.port", 63342);
  }
}
