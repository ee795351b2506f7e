/*
 * Narrows the HTML documentation provider so that it answers only when the element the user
 * originally pointed at is an XML token. For any other original element the URL list, external
 * documentation and generated doc are all null; otherwise the HTML provider's result is returned
 * unchanged.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlToken;
import com.intellij.xml.util.documentation.HtmlDocumentationProvider;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ReactTagDocumentationProvider extends HtmlDocumentationProvider {
  @Override
  public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    if (!(originalElement instanceof XmlToken)) return null;
    return super.getUrlFor(element, originalElement);
  }

  @Override
  @Nullable
  public String fetchExternalDocumentation(final Project project, PsiElement element, List<String> docUrls) {
    SmartPsiElementPointer pointer = element.getUserData(DocumentationManager.ORIGINAL_ELEMENT_KEY);
    // This method receives no original element, so it is recovered inside a read action from the
    // pointer DocumentationManager stored; without a pointer, the element itself is checked
    // instead.
    PsiElement originalElement = pointer != null ? ReadAction.compute(pointer::getElement) : element;
    if (!(originalElement instanceof XmlToken)) return null;
    return super.fetchExternalDocumentation(project, element, docUrls);
  }

  @Override
  public String generateDoc(final PsiElement element, final PsiElement originalElement) {
    if (!(originalElement instanceof XmlToken)) return null;
    return super.generateDoc(element, originalElement);
  }
}
