// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.jsonRpc;

import java.util.EventListener;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClientListener extends EventListener {
  void connected(@NotNull Client client, @Nullable Map<String, List<String>> parameters);

  void disconnected(@NotNull Client client);
}
