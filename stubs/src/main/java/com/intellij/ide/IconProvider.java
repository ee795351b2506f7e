// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IconProvider {
  @Nullable
  public abstract Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags);
}
