// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public interface Content extends UserDataHolder, Disposable {
  JComponent getComponent();

  @Nullable
  String getDisplayName();

  void setCloseable(boolean closeable);

  boolean isCloseable();

  void setHelpId(String helpId);

  void setPreferredFocusableComponent(@Nullable JComponent component);
}
