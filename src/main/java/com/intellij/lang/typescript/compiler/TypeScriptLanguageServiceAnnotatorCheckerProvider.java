package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * For the files a TypeScript service checks: the service reports the errors of the compiler, so the checks of the
 * annotator do not report them once more (they only keep their fixes).
 */
public class TypeScriptLanguageServiceAnnotatorCheckerProvider extends TypeScriptAnnotatorCheckerProvider {
  @Override
  protected boolean isAvailable(@NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    // The original file maps a copy of a file back to its real file. A file with no virtual file,
    // such as one that lives only in memory, is never checked by a service.
    VirtualFile virtualFile = file == null ? null : file.getOriginalFile().getVirtualFile();
    if (virtualFile == null) {
      return false;
    }
    Project project = file.getProject();
    // Both conditions are needed: the service may be enabled, yet no service may take this
    // particular file.
    return TypeScriptLanguageServiceUtil.isServiceEnabled(project) &&
           TypeScriptCompilerService.getServiceForFile(project, virtualFile) != null;
  }

  @Override
  public boolean skipErrors() {
    return true;
  }
}
