// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class ContentImpl extends UserDataHolderBase implements Content {
  private final JComponent myComponent;
  private final String myDisplayName;
  private boolean myCloseable = true;
  private String myHelpId;
  private JComponent myPreferredFocusableComponent;

  /**
   * isPinnable is ignored here; the IntelliJ Platform keeps it as whether the tab can be pinned.
   */
  public ContentImpl(JComponent component, @Nullable String displayName, boolean isPinnable) {
    myComponent = component;
    myDisplayName = displayName;
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Nullable
  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public void setCloseable(boolean closeable) {
    myCloseable = closeable;
  }

  @Override
  public boolean isCloseable() {
    return myCloseable;
  }

  @Override
  public void setHelpId(String helpId) {
    myHelpId = helpId;
  }

  @Override
  public void setPreferredFocusableComponent(@Nullable JComponent component) {
    myPreferredFocusableComponent = component;
  }

  @Override
  public void dispose() {
  }
}
