// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public interface CopyProvider {
  void performCopy(@NotNull DataContext dataContext);

  boolean isCopyEnabled(@NotNull DataContext dataContext);

  boolean isCopyVisible(@NotNull DataContext dataContext);
}
