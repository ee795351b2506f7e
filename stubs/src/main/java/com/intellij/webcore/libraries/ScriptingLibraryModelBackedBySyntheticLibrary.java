// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A library whose files are the roots of a synthetic library.
 */
public abstract class ScriptingLibraryModelBackedBySyntheticLibrary extends ScriptingLibraryModel {
  protected ScriptingLibraryModelBackedBySyntheticLibrary(@NotNull String name,
                                                          String @NotNull [] docUrls,
                                                          @NotNull LibraryLevel libraryLevel,
                                                          boolean indexSourcesWithoutMappings) {
    super(name, VirtualFile.EMPTY_ARRAY, VirtualFile.EMPTY_ARRAY, docUrls, libraryLevel, indexSourcesWithoutMappings);
  }

  @Nullable
  public abstract SyntheticLibrary getSyntheticLibrary();

  /**
   * The roots that references resolve into: the source roots of the synthetic library.
   */
  @NotNull
  public Collection<VirtualFile> getResolveRoots() {
    SyntheticLibrary library = getSyntheticLibrary();
    return library == null ? new ArrayList<>() : new ArrayList<>(library.getSourceRoots());
  }
}
