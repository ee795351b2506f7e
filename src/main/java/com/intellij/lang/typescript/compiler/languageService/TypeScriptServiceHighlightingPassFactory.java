/*
 * Picks the TypeScript service whose errors are highlighted in an editor's file. The registrar
 * creates one factory per project, and getService is asked per file: it yields a service only when
 * the service is enabled for the project, the original file has a virtual file, and the service
 * found for that file says it can highlight it.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.highlighting.JSLanguageServiceHighlightingPassFactory;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Highlights the errors the TypeScript service of a file reports for it, in the files of the editors.
 */
public class TypeScriptServiceHighlightingPassFactory extends JSLanguageServiceHighlightingPassFactory {
  /**
   * Runs when highlighting passes are set up for a project; the new factory is not kept here
   * because the registrar holds it.
   */
  static final class MyRegistrar implements TextEditorHighlightingPassFactoryRegistrar {
    @Override
    public void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project) {
      // The constructor registers the factory with the registrar.
      new TypeScriptServiceHighlightingPassFactory(project, registrar);
    }
  }

  public TypeScriptServiceHighlightingPassFactory(@NotNull Project project, @NotNull TextEditorHighlightingPassRegistrar registrar) {
    super(project, registrar);
  }

  @Nullable
  @Override
  protected JSLanguageService getService(@NotNull PsiFile file) {
    // The original file is used so that a non-physical copy of a file resolves to the file on
    // disk; a file with no virtual file at all gets no service.
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    if (virtualFile == null || !TypeScriptLanguageServiceUtil.isServiceEnabled(myProject)) {
      return null;
    }
    TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(myProject, virtualFile);
    // A service that exists but cannot highlight this file is treated the same as having no
    // service.
    return service != null && service.canHighlight(file) ? service : null;
  }
}
