// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.file;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BatchFileChangeListener {
  Topic<BatchFileChangeListener> TOPIC = Topic.create("Batch File Update", BatchFileChangeListener.class);

  default void batchChangeStarted(@NotNull Project project, @Nullable String activityName) {
  }

  default void batchChangeCompleted(@NotNull Project project) {
  }
}
