/*
 * Offers one empty library model named "tsconfig$paths" whenever the exclude manager exists and
 * has extra roots. Otherwise it returns an empty array. That name is what the config-based library
 * provider checks for in the project's mappings.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.library.JSEmptyLibraryModel;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptConfigBasedPredefinedLibraryProvider extends JSPredefinedLibraryProvider {

  @Override
  @NotNull
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);
    if (manager == null) {
      return ScriptingLibraryModel.EMPTY_ARRAY;
    }

    // Same root source as the synthetic library, so the model appears exactly when roots exist.
    Collection<VirtualFile> roots = manager.getAdditionalRoots();

    if (roots.isEmpty()) {
      return ScriptingLibraryModel.EMPTY_ARRAY;
    }

    return new ScriptingLibraryModel[]{new JSEmptyLibraryModel("tsconfig$paths")};
  }
}
