package com.intellij.lang.javascript.library;

import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the providers of offline documentation for a JavaScript library, made for one
 * documentation URL (usually a local file bundled with the library), which subclasses read.
 */
public abstract class JSExternalDocumentationProvider implements ExternalDocumentationProvider {
  /**
   * Set once at construction and never changed.
   */
  @NotNull protected final String myDocUrl;

  protected JSExternalDocumentationProvider(@NotNull String docUrl) {
    myDocUrl = docUrl;
  }

  @Override
  public boolean hasDocumentationFor(PsiElement element, PsiElement originalElement) {
    // Always true, whatever the elements, even null ones.
    return true;
  }

  @Override
  public boolean canPromptToConfigureDocumentation(PsiElement element) {
    // Never offers to configure documentation, which is why the prompt below does nothing.
    return false;
  }

  @Override
  public void promptToConfigureDocumentation(PsiElement element) {
  }
}
