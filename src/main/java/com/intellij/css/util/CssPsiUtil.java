package com.intellij.css.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.css.CssLanguageProperties;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Questions about stylesheet elements that do not depend on the dialect's own PSI.
 */
public final class CssPsiUtil {
  private CssPsiUtil() {
  }

  /**
   * The stylesheet language (CSS or a dialect) the element is written in; null outside any
   * stylesheet, for instance in HTML text.
   */
  @Nullable
  public static Language getStylesheetLanguage(@Nullable PsiElement element) {
    if (element == null) return null;
    // A stylesheet file answers with its own language at once.
    if (element instanceof StylesheetFile) return element.getLanguage();
    CssElement cssElement = PsiTreeUtil.getNonStrictParentOfType(element, CssElement.class);
    if (cssElement != null) {
      Language language = cssElement.getLanguage();
      // A CSS element in a language that is not of the CSS kind falls through to the element's own
      // language, then to the file's.
      if (language.isKindOf(CSSLanguage.INSTANCE)) return language;
    }
    Language language = element.getLanguage();
    if (language.isKindOf(CSSLanguage.INSTANCE)) return language;
    PsiFile file = element.getContainingFile();
    // Last resort: an element of another language inside a stylesheet file takes the file's
    // language.
    return file instanceof StylesheetFile ? file.getLanguage() : null;
  }

  public static boolean isIndentBasedCssLanguage(@Nullable PsiElement element) {
    Language language = getStylesheetLanguage(element);
    // False when no stylesheet language is found or the language does not implement
    // CssLanguageProperties.
    return language instanceof CssLanguageProperties && ((CssLanguageProperties)language).isIndentBased();
  }

  /**
   * What ends a declaration where the element stands: ";", or nothing in indent-based dialects.
   */
  @NotNull
  public static String getDeclarationsTerminatorFromContext(@Nullable PsiElement context) {
    return isIndentBasedCssLanguage(context) ? "" : ";";
  }

  /**
   * Gives a token new text in place.
   */
  public static void replaceToken(@NotNull PsiElement token, @NotNull String newText) throws IncorrectOperationException {
    ASTNode node = token.getNode();
    // Only leaf nodes can take new text; a composite node throws.
    if (!(node instanceof LeafElement)) {
      throw new IncorrectOperationException("Not a token: " + token);
    }
    ((LeafElement)node).replaceWithText(newText);
  }

  /**
   * The last term of the value; when that term holds a list of terms of its own, the last term of
   * that list, and so on down.
   */
  @Nullable
  public static PsiElement getLastDeepestTerm(@Nullable CssTermList termList) {
    CssTerm result = null;
    for (CssTermList list = termList; list != null; ) {
      CssTerm[] terms = list.getTerms();
      // An empty list ends the walk and keeps the term found one level up. The result is null when
      // the top list is null or empty.
      if (terms.length == 0) break;
      result = terms[terms.length - 1];
      // Goes down into the term's own list; the loop ends when the term has none.
      list = PsiTreeUtil.getChildOfType(result, CssTermList.class);
    }
    return result;
  }
}
