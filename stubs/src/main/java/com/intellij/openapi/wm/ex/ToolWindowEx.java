// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;

import org.jetbrains.annotations.Nullable;

public interface ToolWindowEx extends ToolWindow {
  void setTitleActions(AnAction... actions);

  void setAdditionalGearActions(@Nullable ActionGroup additionalGearActions);
}
