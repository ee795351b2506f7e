// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.light;

import com.intellij.lang.Language;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

/**
 * An element that is not in any file's tree: it has a manager and a language but no node.
 */
public abstract class LightElement extends UserDataHolderBase implements PsiElement {
  protected final PsiManager myManager;
  private final Language myLanguage;

  protected LightElement(@NotNull PsiManager manager, @NotNull Language language) {
    myManager = manager;
    myLanguage = language;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    return myLanguage;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public abstract String toString();
}
