/*
 * Combines several import resolvers into one and asks them in list order. Module lookup stops at
 * the first resolver that finds a file. Extension listing and file scanning gather results from
 * every resolver.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptCompositeImportsResolverImpl implements TypeScriptFileImportsResolver {

  @NotNull
  private final List<TypeScriptFileImportsResolver> myResolvers;

  public TypeScriptCompositeImportsResolverImpl(@NotNull List<TypeScriptFileImportsResolver> resolvers) {
    // The list is stored as given, not copied, so later changes by the caller show through here
    // and through getResolvers.
    this.myResolvers = resolvers;
  }

  @Nullable
  @Override
  public VirtualFile resolveFileModule(@NotNull String moduleName, @NotNull VirtualFile context) {
    // List order is priority: an earlier resolver's non-null result hides any match from later
    // ones.
    for (TypeScriptFileImportsResolver resolver : myResolvers) {
      VirtualFile result = resolver.resolveFileModule(moduleName, context);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public String[] getExtensionsWithDot() {
    // Extensions are concatenated in resolver order and duplicates are kept, e.g. [".ts"] and
    // [".ts", ".d.ts"] yield [".ts", ".ts", ".d.ts"].
    return StreamEx.of(myResolvers).flatMap(el -> StreamEx.of(el.getExtensionsWithDot())).toArray(String[]::new);
  }

  @Override
  public void processAllFilesInScope(@NotNull GlobalSearchScope includeScope, Processor<VirtualFile> result) {
    // Each resolver is called in turn with the same processor and scope, so the processor sees
    // files from all of them.
    for (TypeScriptFileImportsResolver resolver : myResolvers) {
      resolver.processAllFilesInScope(includeScope, result);
    }
  }

  @NotNull
  public List<TypeScriptFileImportsResolver> getResolvers() {
    return myResolvers;
  }
}
