// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public final class BackgroundTaskUtil {
  private BackgroundTaskUtil() {
  }

  /**
   * The application bus publisher of the topic.
   */
  @NotNull
  public static <L> L syncPublisher(@NotNull Topic<L> topic) {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(topic);
  }
}
