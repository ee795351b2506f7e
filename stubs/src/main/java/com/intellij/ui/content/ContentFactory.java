// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContentFactory {
  private static final ContentFactory ourInstance = new ContentFactory();

  @NotNull
  public static ContentFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public Content createContent(@Nullable JComponent component, @Nullable String displayName, boolean isLockable) {
    return new ContentImpl(component, displayName, isLockable);
  }
}
