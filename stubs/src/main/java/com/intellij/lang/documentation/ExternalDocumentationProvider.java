// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A documentation provider that can also read documentation from URLs.
 */
public interface ExternalDocumentationProvider {
  @Nullable
  String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls);

  boolean hasDocumentationFor(PsiElement element, PsiElement originalElement);

  boolean canPromptToConfigureDocumentation(PsiElement element);

  void promptToConfigureDocumentation(PsiElement element);
}
