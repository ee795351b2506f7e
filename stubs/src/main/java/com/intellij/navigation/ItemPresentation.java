// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.navigation;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * How an item looks in lists: its text, where it is, and its icon.
 */
public interface ItemPresentation {
  @Nullable
  String getPresentableText();

  @Nullable
  String getLocationString();

  @Nullable
  Icon getIcon(boolean unused);
}
