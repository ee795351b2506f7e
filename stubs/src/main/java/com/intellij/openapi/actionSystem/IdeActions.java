// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String ACTION_CODE_COMPLETION = "CodeCompletion";
  String GROUP_TYPE_HIERARCHY_POPUP = "TypeHierarchyPopupMenu";
}
