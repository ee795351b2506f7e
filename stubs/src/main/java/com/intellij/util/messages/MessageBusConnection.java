// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subscriptions made through one connection; disconnecting removes all of them.
 */
public class MessageBusConnection implements Disposable {
  private final MessageBus myBus;
  private final List<Pair<Topic<?>, Object>> mySubscriptions = new CopyOnWriteArrayList<>();

  MessageBusConnection(@NotNull MessageBus bus) {
    myBus = bus;
  }

  public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
    mySubscriptions.add(Pair.create(topic, handler));
    myBus.subscribe(topic, handler);
  }

  public void disconnect() {
    for (Pair<Topic<?>, Object> subscription : mySubscriptions) {
      myBus.unsubscribe(subscription.first, subscription.second);
    }
    mySubscriptions.clear();
  }

  @Override
  public void dispose() {
    disconnect();
  }
}
