// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.meta;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface PsiPresentableMetaData {
  String getTypeName();

  @Nullable
  Icon getIcon();
}
