// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.jsonRpc;

import com.intellij.util.Processor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;

/**
 * The connected clients of a server.
 */
public class ClientManager {
  private final List<Client> myClients = new CopyOnWriteArrayList<>();

  public void addClient(@NotNull Client client) {
    myClients.add(client);
  }

  public void removeClient(@NotNull Client client) {
    myClients.remove(client);
  }

  public boolean hasClients() {
    return !myClients.isEmpty();
  }

  /**
   * Runs the processor on each client until it returns false.
   */
  public void forEachClient(@NotNull Processor<? super Client> processor) {
    for (Client client : myClients) {
      if (!processor.process(client)) {
        return;
      }
    }
  }
}
