/*
 * Supplies the IDE's directory index with file URLs to exclude from the project, taken from the
 * exclude manager's recorded paths. getExcludeUrlsForProject checks the manager and its settings,
 * then inside a read action passes the paths through filterFilesToExclude, which drops ".d.ts"
 * paths unless declaration-file exclusion is on and turns each remaining path into a "file" URL.
 * Module-level exclude roots are always empty.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TypeScriptGeneratedFilesExcludePolicy implements DirectoryIndexExcludePolicy {
  private final TypeScriptExcludeManager myManager;

  public TypeScriptGeneratedFilesExcludePolicy(@NotNull Project project) {
    myManager = TypeScriptExcludeManager.getInstance(project);
  }

  @NotNull
  @Override
  public String[] getExcludeUrlsForProject() {
    // Nothing is excluded when there is no manager, the exclude setting is off, or the application
    // runs in unit-test mode.
    if (myManager == null || !myManager.isExcludeGeneratedFiles() || ApplicationManager.getApplication().isUnitTestMode()) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
    Collection<String> result = ContainerUtil.newSmartList();
    // The lambda cannot assign a local, so it fills the pre-created smart list instead of
    // returning a value.
    ReadAction.run(() -> {
      result.addAll(filterFilesToExclude(myManager.getExcludedPaths()));
    });
    return ArrayUtilRt.toStringArray(result);
  }

  @NotNull
  private Collection<String> filterFilesToExclude(@NotNull Collection<String> allFiles) {
    // An empty input is returned as it is, skipping the stream.
    if (allFiles.isEmpty()) {
      return allFiles;
    }

    assert myManager != null;
    return allFiles.stream()
      .filter(el -> myManager.isExcludeDeclarationFiles() || !el.endsWith(".d.ts"))
      .map(el -> VirtualFileManager.constructUrl("file", el))
      .collect(Collectors.toList());
  }

  @NotNull
  @Override
  public VirtualFilePointer[] getExcludeRootsForModule(@NotNull ModuleRootModel rootModel) {
    // Exclusion is handled only at project level through URLs.
    return VirtualFilePointer.EMPTY_ARRAY;
  }
}
