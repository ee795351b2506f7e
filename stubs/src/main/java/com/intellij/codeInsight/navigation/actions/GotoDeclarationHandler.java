// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the declarations Go to Declaration goes to from an element (null: none from this handler).
 */
public interface GotoDeclarationHandler {
  PsiElement @Nullable [] getGotoDeclarationTargets(@Nullable PsiElement sourceElement, int offset, Editor editor);
}
