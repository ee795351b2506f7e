// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryKind;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collections;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * Adds the files of a library kind's predefined libraries to the indexed files.
 */
public abstract class ScriptingIndexableSetContributor {
  protected abstract Set<VirtualFile> getPredefinedLibraryFiles(@NotNull Project project);

  public abstract LibraryKind getLibraryKind();

  @NotNull
  public Set<VirtualFile> getPredefinedFilesToIndex() {
    return Collections.emptySet();
  }

  @NotNull
  public Set<VirtualFile> getAdditionalProjectRootsToIndex(@NotNull Project project) {
    return getPredefinedLibraryFiles(project);
  }
}
