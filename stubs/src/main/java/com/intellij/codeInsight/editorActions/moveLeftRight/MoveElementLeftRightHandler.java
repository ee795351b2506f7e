// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveLeftRight;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Tells which parts of an element (e.g. arguments of a call) can swap places with Move Element Left/Right.
 */
public abstract class MoveElementLeftRightHandler {
  public static final LanguageExtension<MoveElementLeftRightHandler> EXTENSION = new LanguageExtension<>("com.intellij.moveLeftRightHandler");

  @NotNull
  public abstract PsiElement[] getMovableSubElements(@NotNull PsiElement element);
}
