/*
 * Builds references for TypeScript module specifiers that resolve through the path mappings of the
 * nearest tsconfig. getReferences finds the config for the host's file and hands off to the base
 * class's getReferencesForConfig, which calls back into createReferenceSet. The set it builds
 * filters candidate files using the config. It makes the whole-specifier reference with a
 * TypeScript node-module directory search and makes each path segment a path-mapping module
 * reference. The softness computed once in getReferences is captured by the set and by every
 * reference it creates.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptPathMappingReferenceContributor extends PathMappingReferenceContributorBase {
  @Override
  @NotNull
  public PsiReference[] getReferences(@NotNull final String unquotedRefText,
                                      @NotNull final PsiElement host,
                                      int offset,
                                      @Nullable PsiReferenceProvider provider,
                                      boolean isCommonJS) {
    // Softness is worked out once from the host and the module style, then captured by the
    // anonymous classes below so the set and its exact reference always agree.
    final boolean isSoft = TypeScriptModuleReferenceContributor.isSoftTypeScriptRef(host, isCommonJS);
    // The config lookup goes through the original file, so a copy of the file still finds the same
    // tsconfig as the file it came from.
    final PsiFile original = host.getContainingFile().getOriginalFile();
    final TypeScriptConfig configForFile = TypeScriptConfigUtil.getPreferableOrParentConfig(original);
    // With no tsconfig there are no path mappings to apply, so an empty array is returned rather
    // than null.
    if (configForFile == null) {
      return PsiReference.EMPTY_ARRAY;
    }
    return getReferencesForConfig(configForFile, unquotedRefText, host, offset, provider, isSoft);
  }

  @Override
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull TypeScriptConfig configForFile,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset,
                                                     @Nullable PsiReferenceProvider provider,
                                                     final boolean isSoft) {
    // The filter depends on both the host and its config, so which files count as candidates can
    // change from one tsconfig to another.
    Condition<PsiFileSystemItem> filter = TypeScriptModuleFileReferenceSet.createFileFilter(host, configForFile);
    final Project project = host.getProject();
    // Candidates are limited to TypeScript file types plus the filter; the anonymous subclass only
    // changes how exact and segment references are made and whether they are soft.
    return new JSMappingReferenceSet(unquotedRefText, host, offset, provider, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY, filter) {
      @Override
      @NotNull
      protected PsiPolyVariantReference createExactReference(@NotNull TextRange rangeInHost, @NotNull Collection<String> paths) {
        // The exact reference matches the whole specifier against the mapped paths and tries every
        // TypeScript extension, with its dot, that the imports resolver provider knows.
        return new JSExactFileReference(host, rangeInHost, paths, TypeScriptSimpleModuleReference.getAllTsExtensionsWithDot()) {
          @Override
          protected NodeModuleDirectorySearchProcessor createNodeProcessor() {
            // Node module directory lookups use the TypeScript-specific processor, bound to the
            // project captured before the set was built.
            return new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project);
          }

          @Override
          public boolean isSoft() {
            return isSoft;
          }
        };
      }

      @Override
      protected boolean useSoftReferences() {
        return isSoft;
      }

      @NotNull
      @Override
      public FileReference createChildReference(@NotNull FileReferenceSet set,
                                                @NotNull TextRange range,
                                                int index,
                                                @NotNull String text) {
        // Each path segment becomes a TypeScriptFileModuleReference tagged PATH_MAPPING, where
        // index is the segment's position in the set.
        return new TypeScriptFileModuleReference(text, index, range, set, JSModuleBaseReference.ModuleTypes.PATH_MAPPING);
      }

    };
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return DialectDetector.isTypeScript(host);
  }
}
