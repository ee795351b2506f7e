package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;

/**
 * Which JavaScript elements usages can be searched for.
 */
public final class JavaScriptFindUsagesProvider {
  private JavaScriptFindUsagesProvider() {
  }

  /**
   * A file (a module), or a declaration with a name: a variable, function, class, property,
   * definition or implicit element.
   */
  public static boolean canFindUsages(@NotNull PsiElement element) {
    if (element instanceof JSFile) return true;
    if (!(element instanceof JSPsiElementBase) && !(element instanceof JSNamedElement)) return false;
    return ((PsiNamedElement)element).getName() != null;
  }
}
