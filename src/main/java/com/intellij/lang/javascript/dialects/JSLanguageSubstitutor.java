/*
 * Maps a file to the Flow JS language when it is one of the predefined Flow library files, so
 * those bundled files are read as Flow instead of by their ordinary file type.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.LanguageSubstitutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageSubstitutor extends LanguageSubstitutor {
  @Nullable
  @Override
  public Language getLanguage(@NotNull VirtualFile file, @NotNull Project project) {
    if (JSCorePredefinedLibrariesProvider.getFlowJSPredefinedLibraryFiles().contains(file)) {
      return JavaScriptSupportLoader.FLOW_JS;
    }
    // For every other file, returning null keeps whatever language the platform would pick anyway.
    return null;
  }
}
