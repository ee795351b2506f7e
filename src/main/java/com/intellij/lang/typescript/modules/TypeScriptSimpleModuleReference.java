/*
 * A file-path module reference for TypeScript imports that appends TypeScript extensions
 * implicitly when resolving. A specifier that ends in a JS extension is first retried with
 * TypeScript extensions in its place. Matches found through implicit extensions drop JS files that
 * are not CommonJS modules. On rename, a JS extension already in the import text is kept even when
 * the new target is a TypeScript file.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.javascript.frameworks.modules.JSModuleReferenceBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtilRt;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSimpleModuleReference extends JSModuleReferenceBase {
  @NotNull
  public static String[] getAllTsExtensionsWithDot() {
    // A new array is built from the provider's extension collection on each call; the path-mapping
    // contributor uses it too.
    final String[] extensions = ArrayUtilRt.toStringArray(TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot());
    return extensions;
  }

  public TypeScriptSimpleModuleReference(final String text, final int index, final TextRange textRange, final FileReferenceSet refSet) {
    super(text, index, textRange, refSet, getAllTsExtensionsWithDot());
  }

  @Override
  public String getNewFileTemplateName() {
    return "TypeScript_module.ts";
  }

  @Override
  protected boolean isPreferImplicitExtension() {
    return true;
  }

  @Override
  protected final void innerResolveInContext(@NotNull final String referenceText, @NotNull PsiFileSystemItem context,
                                             @NotNull Collection<ResolveResult> results, boolean caseSensitive) {
    // Declared final, so subclasses change resolution by overriding processResolveInContext, which
    // by default just delegates to the base behaviour.
    processResolveInContext(referenceText, context, results, caseSensitive);
  }

  protected void processResolveInContext(@NotNull String referenceText,
                                         @NotNull PsiFileSystemItem context,
                                         Collection<ResolveResult> results,
                                         boolean caseSensitive) {
    super.innerResolveInContext(referenceText, context, results, caseSensitive);
  }

  /**
   * Only JSFile results that are not CommonJS modules are removed; directories, other elements and
   * results with a null element are kept, since instanceof is false for null.
   */
  protected void removeNotExternalModules(@NotNull Collection<ResolveResult> results) {
    for (Iterator<ResolveResult> it = results.iterator(); it.hasNext(); ) {
      ResolveResult result = it.next();
      final PsiElement element = result.getElement();
      if (element instanceof JSFile &&
          !((JSFile)element).isCommonJSModule()) {
        it.remove();
      }
    }
  }

  @Override
  protected void innerResolveWithoutImplicitExtensions(@NotNull String referenceText, @NotNull PsiFileSystemItem context,
                                                       @NotNull Collection<ResolveResult> results, boolean caseSensitive) {
    // For example, ./a.js is stripped to ./a and tried with each TypeScript extension, so it can
    // resolve to a.ts or a.tsx before the literal ./a.js is tried.
    if (TypeScriptFileImportsResolver.hasJsExtension(referenceText)) {
      int size = results.size();
      String newText = FileUtilRt.getNameWithoutExtension(referenceText);
      //so import from ./a.js will be equal to ./a.tsx
      innerResolveWithExtensions(newText, context, results, caseSensitive, TypeScriptFileImportsResolver.TS_EXTENSIONS);
      // Comparing sizes counts only results added by the TypeScript lookup, because the collection
      // may already hold earlier entries; if none were added, the literal text is tried.
      if (size != results.size()) return;
    }

    super.innerResolveWithoutImplicitExtensions(referenceText, context, results, caseSensitive);
  }

  @Override
  protected void filterImplicitElementsResolveInContext(@NotNull String text,
                                                        @NotNull PsiFileSystemItem context,
                                                        @NotNull Collection<ResolveResult> results,
                                                        boolean sensitive) {
    super.filterImplicitElementsResolveInContext(text, context, results, sensitive);
    // This filtering runs after the base filter and applies only to results found through implicit
    // extensions.
    removeNotExternalModules(results);
  }

  @Override
  protected String fixExtension(@Nullable String newName, @Nullable String oldRefText) {
    // The TypeScript extension on the new name is swapped for the JS extension on the old text.
    // For example, a new name b.ts with old text ./a.js gives b.js, so the import keeps its JS
    // style.
    String extension = findExtension(newName, TypeScriptFileImportsResolver.TS_EXTENSIONS);
    if (extension != null) {
      String oldExtension = findExtension(oldRefText, TypeScriptFileImportsResolver.JS_EXTENSIONS);
      if (oldExtension != null) {
        return super.fixExtension(newName.substring(0, newName.length() - extension.length()) + oldExtension,
                                  oldRefText);
      }
    }
    return super.fixExtension(newName, oldRefText);
  }

  @Override
  protected boolean isAllowFolders() {
    // Folders may be resolve results, so a specifier can point at a directory.
    return true;
  }
}
