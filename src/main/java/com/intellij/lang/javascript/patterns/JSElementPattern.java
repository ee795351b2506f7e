/*
 * Generic pattern base for JavaScript PSI elements: the self type parameter keeps chained builder
 * calls returning the concrete subclass, and the nested Capture class fixes that parameter so
 * patterns can be created directly.
 */
package com.intellij.lang.javascript.patterns;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSElementPattern<T extends JSElement, Self extends JSElementPattern<T, Self>> extends PsiElementPattern<T, Self> {
  public JSElementPattern(final Class<T> aClass) {
    super(aClass);
  }

  public Self inJSXEmbeddedContent() {
    return inJSXEmbeddedContent(PlatformPatterns.psiElement());
  }
  public Self inJSXEmbeddedContent(ElementPattern<? extends PsiElement> contentPattern) {
    // The embedded content must lie within two levels above the element and must also satisfy
    // contentPattern; the no-argument form passes a pattern that accepts any PSI element.
    return withAncestor(2, PlatformPatterns.psiElement(JSEmbeddedContent.class).and(contentPattern));
  }

  public JSElementPattern(@NotNull final InitialPatternCondition<T> condition) {
    super(condition);
  }

  public static class Capture<T extends JSElement> extends JSElementPattern<T, Capture<T>> {
    public Capture(final Class<T> aClass) {
      super(aClass);
    }

    public Capture(@NotNull final InitialPatternCondition<T> condition) {
      super(condition);
    }
  }

}
