// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ignores both constructor flags here; the IDE uses them for toolbar placement and borders.
 */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {
  private final boolean myVertical;
  private JComponent myToolbar;
  private JComponent myContent;

  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public void setContent(@NotNull JComponent content) {
    if (myContent != null) {
      remove(myContent);
    }
    myContent = content;
    add(content, BorderLayout.CENTER);
  }

  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    return null;
  }
}
