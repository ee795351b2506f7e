// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
  @NotNull
  JComponent getComponent();

  @Nullable
  JComponent getPreferredFocusedComponent();

  @NotNull
  String getName();

  boolean isValid();
}
