// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.WebProjectGenerator;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> {
  @Nullable
  public Icon getIcon() {
    return null;
  }
}
