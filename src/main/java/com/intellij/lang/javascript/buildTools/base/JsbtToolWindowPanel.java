/*
 * Shows the task tree in a scroll pane as the panel content and answers help-id data requests with
 * the given help id, passing every other data key to the superclass.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.ScrollPaneFactory;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtToolWindowPanel extends SimpleToolWindowPanel {

  private final JsbtTaskTreeView myTaskTreeView;
  private final String myHelpId;

  public JsbtToolWindowPanel(@NotNull JsbtTaskTreeView taskTreeView, @NotNull String helpId) {
    // Vertical layout with no border.
    super(true, true);
    myTaskTreeView = taskTreeView;
    myHelpId = helpId;

    setContent(ScrollPaneFactory.createScrollPane(myTaskTreeView.getComponent(), 20, 30));
  }

  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    if (PlatformDataKeys.HELP_ID.is(dataId)) {
      return myHelpId;
    }
    return super.getData(dataId);
  }

  /**
   * Used by the tool window manager as the content's focus target, so focusing the window lands on
   * the task tree.
   */
  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myTaskTreeView.getComponent();
  }
}
