// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public interface PsiFileSystemItemProcessor extends PsiElementProcessor<PsiFileSystemItem> {
  boolean acceptItem(@NotNull String name, boolean isDirectory);
}
