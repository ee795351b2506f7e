// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.paths;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PathReferenceProvider {
  boolean createReferences(@NotNull PsiElement psiElement, @NotNull List<PsiReference> references, boolean soft);
}
