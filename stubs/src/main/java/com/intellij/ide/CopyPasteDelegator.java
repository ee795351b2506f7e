// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Copying the selection of a tree needs the host's clipboard handling: the provider here is never enabled.
 */
public class CopyPasteDelegator {
  private final CopyProvider myCopyProvider = new CopyProvider() {
    @Override
    public void performCopy(@NotNull DataContext dataContext) {
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
      return false;
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
      return false;
    }
  };

  public CopyPasteDelegator(@NotNull Project project, @NotNull JComponent component) {
  }

  @NotNull
  public CopyProvider getCopyProvider() {
    return myCopyProvider;
  }
}
