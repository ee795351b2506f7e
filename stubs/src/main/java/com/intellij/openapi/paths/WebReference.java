// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.paths;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a web address written in the element's text; it resolves to nothing in the stand-in.
 */
public class WebReference extends PsiReferenceBase<PsiElement> {
  public WebReference(@NotNull PsiElement element) {
    super(element, true);
  }

  public WebReference(@NotNull PsiElement element, @NotNull TextRange textRange) {
    super(element, textRange, true);
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    return null;
  }
}
