// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The file-based indexes. Nothing is indexed here: look-ups find nothing.
 */
public class FileBasedIndex {
  private static final FileBasedIndex ourInstance = new FileBasedIndex();

  public static FileBasedIndex getInstance() {
    return ourInstance;
  }

  /**
   * This stub always gives an empty collection; the IDE gives the keys stored in the index.
   */
  @NotNull
  public <K> Collection<K> getAllKeys(@NotNull ID<K, ?> indexId, @NotNull Project project) {
    return Collections.emptyList();
  }

  /**
   * This stub never calls the processor and always returns true; the IDE passes it each value
   * stored for the key.
   */
  public <K, V> boolean processValues(@NotNull ID<K, V> indexId,
                                      @NotNull K dataKey,
                                      @Nullable VirtualFile inFile,
                                      @NotNull ValueProcessor<? super V> processor,
                                      @NotNull GlobalSearchScope filter) {
    return true;
  }

  /**
   * This stub has an empty body and visits no file; the IDE passes each indexable file of the
   * project to the processor.
   */
  public void iterateIndexableFiles(@NotNull ContentIterator processor, @NotNull Project project, @Nullable ProgressIndicator indicator) {
  }

  /**
   * Walks the file and, for a directory, everything below it, once each, until the processor
   * returns false.
   */
  public static boolean iterateRecursively(@Nullable VirtualFile root,
                                           @NotNull ContentIterator processor,
                                           @Nullable ProgressIndicator indicator,
                                           @Nullable Set<? super VirtualFile> visitedRoots,
                                           @Nullable ProjectFileIndex projectFileIndex) {
    // This stub ignores the indicator and projectFileIndex; the IDE checks the indicator for
    // cancellation and skips files the index excludes.
    if (root == null) return true;
    if (visitedRoots != null && !visitedRoots.add(root)) return true;
    if (!processor.processFile(root)) return false;
    if (root.isDirectory()) {
      for (VirtualFile child : root.getChildren()) {
        if (!iterateRecursively(child, processor, indicator, visitedRoots, projectFileIndex)) return false;
      }
    }
    return true;
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(@NotNull VirtualFile file, V value);
  }

  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(@NotNull VirtualFile file);
  }
}
