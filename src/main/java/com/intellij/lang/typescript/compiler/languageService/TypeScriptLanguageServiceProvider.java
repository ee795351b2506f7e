/*
 * Hands the project's default TypeScript service to code that works through language services.
 * getAllServices lists it, and getService returns it for candidate files; both do so only for a
 * project that is neither the default template nor disposed. isCandidate takes valid, local,
 * non-directory files that are either TypeScript files the settings accept or of a JavaScript file
 * type.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the TypeScript service of the project to the features working with language services (highlighting,
 * completion, compilation...), for the TypeScript files and the JavaScript files its projects may hold.
 */
public class TypeScriptLanguageServiceProvider implements JSLanguageServiceProvider {
  @NotNull private final Project myProject;

  public TypeScriptLanguageServiceProvider(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  public List<JSLanguageService> getAllServices() {
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(TypeScriptCompilerService.getDefaultService(myProject));
  }

  @Nullable
  @Override
  public JSLanguageService getService(@NotNull VirtualFile file) {
    return isCandidate(file) && TypeScriptLanguageServiceUtil.checkProject(myProject)
           ? TypeScriptCompilerService.getDefaultService(myProject)
           : null;
  }

  @Override
  public boolean isCandidate(@NotNull VirtualFile file) {
    // The local-file check runs first, so a JavaScript file outside the local file system is
    // refused whatever its type.
    if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(file)) {
      return false;
    }
    return TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file) ||
           DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }
}
