// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import org.jetbrains.annotations.NotNull;

/**
 * A usage view descriptor with the plain reference texts.
 */
public abstract class UsageViewDescriptorAdapter implements UsageViewDescriptor {
  @NotNull
  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return "References to be changed " + UsageViewBundle.getReferencesString(usagesCount, filesCount);
  }
}
