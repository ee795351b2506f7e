// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A context of file references that resolves names itself instead of looking at its children.
 */
public interface FileReferenceResolver {
  @Nullable
  PsiFileSystemItem resolveFileReference(@NotNull FileReference reference, @NotNull String name);

  Collection<Object> getVariants(@NotNull FileReference reference);
}
