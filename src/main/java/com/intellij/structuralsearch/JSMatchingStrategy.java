/*
 * A matching strategy that limits structural-search matching to elements whose language is of the
 * kind of a given JavaScript language or dialect; the constructor throws IllegalArgumentException
 * for any other language. XML elements are rejected outright, and no element is ever skipped.
 * getInstance returns a shared instance for plain JavaScript.
 */
package com.intellij.structuralsearch;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.structuralsearch.impl.matcher.strategies.MatchingStrategy;

public class JSMatchingStrategy implements MatchingStrategy {
  private final static JSMatchingStrategy INSTANCE = new JSMatchingStrategy(JavascriptLanguage.INSTANCE);
  private final Language myLanguage;

  public JSMatchingStrategy(Language language) {
    if (language != JavascriptLanguage.INSTANCE && !(language instanceof JSLanguageDialect)) throw new IllegalArgumentException();
    myLanguage = language;
  }

  public static JSMatchingStrategy getInstance() {
    return INSTANCE;
  }

  public boolean continueMatching(final PsiElement start) {
    if (start instanceof XmlElement) return false;
    final Language language = DialectDetector.languageOfElement(start);
    // isKindOf holds for the strategy's own language or one derived from it, so a plain JavaScript
    // strategy also accepts its dialects.
    return language.isKindOf(myLanguage);
  }

  public boolean shouldSkip(final PsiElement element, final PsiElement elementToMatchWith) {
    return false;
  }
}
