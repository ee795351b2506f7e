// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;

public abstract class CloseTabToolbarAction extends AnAction {
  public CloseTabToolbarAction() {
    super("Close", "Close", AllIcons.Actions.Close);
  }
}
