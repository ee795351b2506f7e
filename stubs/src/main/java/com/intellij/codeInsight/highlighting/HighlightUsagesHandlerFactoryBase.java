// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the usage highlighting handler for the element at the caret (null: none).
 */
public abstract class HighlightUsagesHandlerFactoryBase {
  @Nullable
  public abstract HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                          @NotNull PsiFile file,
                                                                          @NotNull PsiElement target);
}
