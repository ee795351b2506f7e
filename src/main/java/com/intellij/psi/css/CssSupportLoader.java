package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.Nullable;

/**
 * Where CSS may appear besides stylesheets: markup files, whose style elements and style attributes
 * hold CSS.
 */
public final class CssSupportLoader {
  /**
   * Holds static helpers only and is never instantiated.
   */
  private CssSupportLoader() {
  }

  /**
   * Whether the element is in (or is) an HTML or XML-like file, which can embed CSS.
   */
  public static boolean isInFileThatSupportsEmbeddedCss(@Nullable PsiElement element) {
    if (element == null) return false;
    // A PsiFile is tested as itself; any other element is tested by the file that holds it.
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    if (file == null) return false;
    if (file instanceof XmlFile) return true;
    // Files that are not XmlFile still count when their base language is XML or a kind of it.
    Language language = file.getViewProvider().getBaseLanguage();
    return language.isKindOf(XMLLanguage.INSTANCE);
  }
}
