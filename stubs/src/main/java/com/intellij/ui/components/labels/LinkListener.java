// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components.labels;

public interface LinkListener<T> {
  void linkSelected(LinkLabel source, T linkData);
}
