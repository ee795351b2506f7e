// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * A view of found usages.
 */
public interface UsageView {
  @NotNull
  UsageViewPresentation getPresentation();

  void setAdditionalComponent(JComponent component);
}
