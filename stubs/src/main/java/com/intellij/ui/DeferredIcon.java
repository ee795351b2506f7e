// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public interface DeferredIcon extends Icon {
  @NotNull
  Icon evaluate();
}
