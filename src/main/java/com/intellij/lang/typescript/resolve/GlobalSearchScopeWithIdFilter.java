/*
 * A search scope that narrows a delegated base scope to files whose numeric IDs pass an IdFilter,
 * and exposes that filter through getFilter. Each constructor fixes the filter once. The filter
 * comes from a single PSI file, from the IDs of a collection of files, or is passed in directly.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.IdFilter;

import gnu.trove.TIntHashSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopeWithIdFilter extends DelegatingGlobalSearchScope {
  @NotNull private final IdFilter myFilter;

  @NotNull
  private static IdFilter getIdFilter(@NotNull PsiFile file) {
    // This takes the virtual file of the original file behind the containing file, not the PSI
    // file's own copy.
    final VirtualFile virtualFile = file.getContainingFile().getOriginalFile().getVirtualFile();
    final boolean withId = virtualFile instanceof VirtualFileWithId;
    final int id = withId ? ((VirtualFileWithId) virtualFile).getId() : -1;
    return new IdFilter() {
      @Override
      public boolean containsFileId(int fileId) {
        // With no ID, every ID passes; for a file with ID 42, only 42 passes.
        return !withId || fileId == id;
      }
    };
  }

  public GlobalSearchScopeWithIdFilter(@NotNull PsiFile file) {
    // The base scope here is the single-file scope of the same file.
    this(GlobalSearchScope.fileScope(file), getIdFilter(file));
  }

  public GlobalSearchScopeWithIdFilter(@NotNull GlobalSearchScope baseScope, @NotNull Collection<? extends VirtualFile> files) {
    super(baseScope);
    TIntHashSet ids = new TIntHashSet();
    for (VirtualFile file : files) {
      // Files without an ID are dropped, so an empty or ID-less collection yields a filter that
      // rejects every ID.
      if (file instanceof VirtualFileWithId) ids.add(((VirtualFileWithId)file).getId());
    }
    myFilter = new IdFilter() {
      @Override
      public boolean containsFileId(int fileId) {
        return ids.contains(fileId);
      }
    };
  }

  public GlobalSearchScopeWithIdFilter(@NotNull GlobalSearchScope baseScope, @NotNull IdFilter filter) {
    super(baseScope);
    myFilter = filter;
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    // A file without an ID is never contained, even when the base scope and the filter would both
    // accept it.
    return super.contains(file) && file instanceof VirtualFileWithId && myFilter.containsFileId(((VirtualFileWithId)file).getId());
  }

  @NotNull
  public IdFilter getFilter() {
    return myFilter;
  }
}
