// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the declarations of the type of a symbol.
 */
public interface TypeDeclarationProvider {
  PsiElement @Nullable [] getSymbolTypeDeclarations(@NotNull PsiElement symbol);
}
