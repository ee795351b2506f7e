// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages.impl;

import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewPresentation;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * A usage view over its targets and presentation.
 */
public class UsageViewImpl implements UsageView {
  private final UsageTarget[] myTargets;
  private final UsageViewPresentation myPresentation;

  public UsageViewImpl(UsageTarget @NotNull [] targets, @NotNull UsageViewPresentation presentation) {
    myTargets = targets;
    myPresentation = presentation;
  }

  public UsageTarget @NotNull [] getTargets() {
    return myTargets;
  }

  @NotNull
  @Override
  public UsageViewPresentation getPresentation() {
    return myPresentation;
  }

  /**
   * Ignored, unlike the IntelliJ view, which shows the component.
   */
  @Override
  public void setAdditionalComponent(JComponent component) {
  }
}
