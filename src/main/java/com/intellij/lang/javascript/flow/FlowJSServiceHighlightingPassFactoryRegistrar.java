/*
 * Hooks Flow into editor highlighting by creating, for each project, an anonymous JS language
 * service highlighting pass factory bound to the registrar. The factory finds its service by
 * asking FlowJSServerManager for the service of each highlighted file. The factory is not kept in
 * a field; its constructor receives the registrar.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.highlighting.JSLanguageServiceHighlightingPassFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FlowJSServiceHighlightingPassFactoryRegistrar implements TextEditorHighlightingPassFactoryRegistrar {
  @Override
  public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project) {
    new JSLanguageServiceHighlightingPassFactory(project, registrar) {
      @Nullable
      @Override
      protected JSLanguageService getService(@NotNull PsiFile file) {
        return FlowJSServerManager.getService(file);
      }
    };
  }
}
