// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Topics {
  private Topics() {
  }

  /**
   * Subscribes the handler to the application's message bus, until the disposable is disposed when one is given.
   */
  public static <L> void subscribe(@NotNull Topic<L> topic, @Nullable Disposable disposable, @NotNull L handler) {
    MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
    (disposable == null ? messageBus.connect() : messageBus.connect(disposable)).subscribe(topic, handler);
  }
}
