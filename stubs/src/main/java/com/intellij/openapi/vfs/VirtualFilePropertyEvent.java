// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  public VirtualFilePropertyEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull String propertyName,
                                  @Nullable Object oldValue, @Nullable Object newValue) {
    super(requestor, file, file.getParent(), false);
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  @NotNull
  public String getPropertyName() {
    return myPropertyName;
  }

  @Nullable
  public Object getOldValue() {
    return myOldValue;
  }

  @Nullable
  public Object getNewValue() {
    return myNewValue;
  }
}
