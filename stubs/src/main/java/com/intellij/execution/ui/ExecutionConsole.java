// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
