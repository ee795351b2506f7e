// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The run tabs of a project: an in-memory list here.
 */
public class RunContentManager {
  private final List<RunContentDescriptor> myDescriptors = new ArrayList<>();

  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    if (!myDescriptors.contains(descriptor)) {
      myDescriptors.add(descriptor);
    }
  }

  /**
   * Empty here; the IDE brings the tab forward.
   */
  public void toFrontRunContent(@NotNull Executor requestor, @NotNull RunContentDescriptor descriptor) {
  }

  public boolean removeRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    return myDescriptors.remove(descriptor);
  }

  @NotNull
  public List<RunContentDescriptor> getAllDescriptors() {
    return new ArrayList<>(myDescriptors);
  }
}
