/*
 * Builds file references for non-relative module paths and resolves them against type-definition
 * roots found from the nearest node_modules directory above the element. An anonymous
 * JSModuleFileReferenceSet splits the path and creates one JSModuleReference per segment. Its
 * default contexts, global type roots followed by roots for the found node_modules directory, are
 * where the path is looked up. Softness comes from the caller's flag, and both the set and each
 * segment reference take their weight from TYPES_IN_JS.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypesModuleReferenceContributor extends JSDefaultModuleReferenceContributor {

  @NotNull
  @Override
  protected PsiReference[] getReferences(@NotNull final PsiElement host,
                                         @Nullable final PsiReferenceProvider provider,
                                         String modulePath, int cursorPos, final boolean isSoft, String templateName) {
    // Paths that JSModuleFileReferenceSet treats as relative get no references from this
    // contributor.
    if (JSModuleFileReferenceSet.isRelative(modulePath)) {
      return PsiReference.EMPTY_ARRAY;
    }

    final PsiReference[] refs = new JSModuleFileReferenceSet(modulePath, host, cursorPos, provider, templateName) {
      // Turns off extended completion for type module paths.
      public boolean supportsExtendedCompletion() {
        return false;
      }

      @Override
      public FileReference createFileReference(final TextRange range, final int index, final String text) {
        // Each path segment becomes a JSModuleReference that takes its softness from the enclosing
        // set.
        return new JSModuleReference(text, index, range, this, null, isSoft()) {
          @Override
          public int getWeight() {
            return getDefaultWeight();
          }

          @Override
          public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
            // Binding returns the host unchanged, so moving the target file does not rewrite the
            // path text.
            return getElement();
          }
        };
      }

      @NotNull
      @Override
      public Collection<PsiFileSystemItem> computeDefaultContexts() {
        final PsiElement baseContext = getElement();
        // type contexts are only offered when a node_modules directory is found above the element
        final VirtualFile localNodeModulesDir = findUpNodeModules(baseContext);
        if (localNodeModulesDir != null) {
          final List<PsiFileSystemItem> result = ContainerUtil.newSmartList();
          // Global type roots are added first, then the roots for the local node_modules
          // directory.
          addGlobalTypesContexts(result);
          addTypesForNodeModulesDir(baseContext, result, localNodeModulesDir);
          return result;
        }
        // With no node_modules above the element, the set has no default roots to resolve the path
        // against.
        return Collections.emptyList();
      }

      @Override
      protected int getWeight() {
        return getDefaultWeight();
      }

      @Override
      protected boolean isSoft() {
        // Uses the softness flag the caller passed in, not a fixed value.
        return isSoft;
      }
    }.getAllReferences();
    return refs;
  }

  @Override
  public int getDefaultWeight() {
    // The same TYPES_IN_JS weight is used for the reference set and for each segment reference.
    return JSModuleBaseReference.ModuleTypes.TYPES_IN_JS.weight();
  }
}
