package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;

/**
 * Find usages of JavaScript: the words scanner of its files, which elements usages can be searched for,
 * and their kinds and names.
 */
public final class JavaScriptFindUsagesProvider implements FindUsagesProvider {
  @Override
  public WordsScanner getWordsScanner() {
    // Files are split into words with E4X handled as this option holder sets it.
    return new JSWordsScanner(JavascriptLanguage.E4X_OPTION_HOLDER);
  }

  @Override
  public boolean canFindUsagesFor(@NotNull PsiElement element) {
    return canFindUsages(element);
  }

  @Override
  @NotNull
  public String getType(@NotNull PsiElement element) {
    // Both the kind and the name come from the presenter, so the find usages view and the dialog
    // label an element the same way.
    return new JSNamedElementPresenter(element).describeElementKind();
  }

  @Override
  @NotNull
  public String getDescriptiveName(@NotNull PsiElement element) {
    return new JSNamedElementPresenter(element).getQualifiedName();
  }

  /**
   * A file (a module), or a declaration with a name: a variable, function, class, property,
   * definition or implicit element.
   */
  public static boolean canFindUsages(@NotNull PsiElement element) {
    // A file is searchable whatever its name.
    if (element instanceof JSFile) return true;
    // Only these two element types can be declarations; anything else is never searchable.
    if (!(element instanceof JSPsiElementBase) && !(element instanceof JSNamedElement)) return false;
    // A declaration without a name gives false, since there is no name to search for.
    return ((PsiNamedElement)element).getName() != null;
  }
}
