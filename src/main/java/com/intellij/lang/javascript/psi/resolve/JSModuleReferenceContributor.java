package com.intellij.lang.javascript.psi.resolve;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.frameworks.modules.JSParentReference;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface defines the contract for plugins (and core code for web frameworks) to contribute references for module paths.
 * They may be commonjs or es6 modules paths (to folders, JavaScript-like files or other files types).
 */
public interface JSModuleReferenceContributor {
  ExtensionPointName<JSModuleReferenceContributor> EP_NAME = ExtensionPointName.create("JavaScript.moduleReferenceContributor");

  default int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }

  /**
   * Invoked with the path of module, where reference will be located. Should be invoked for commonjs require contexts (e.g., {@code require('...')} calls)
   *
   * @param unquoted path of the module literal without quotes; should be used during reference construction.
   * @param context  parent context for the resolution
   * @return all commonjs module references available at given context.
   */
  @NotNull
  PsiReference[] getCommonJSModuleReferences(@NotNull String unquoted, @NotNull PsiElement context, int offsetInFile, @Nullable PsiReferenceProvider parentProvider);

  /**
   * Invoked with the path of module, where reference will be located. Should be invoked for ES6 context, may include some es6 module module contexts.
   * Should avoid providing commonjs-specific references - such cases should be resolved using {@link #getCommonJSModuleReferences(String, PsiElement, int, PsiReferenceProvider)}
   *
   * @param unquoted path of the module literal without quotes; should be used during reference construction.
   * @param context  parent context for the resolution
   * @return all module references available at given context.
   */
  @NotNull
  PsiReference[] getAllReferences(@NotNull String unquoted, @NotNull PsiElement context, int offsetInFile, @Nullable PsiReferenceProvider parentProvider);

  /**
   * Checks if provided context shall be processed by particular contributor
   *
   * @param context current context
   */
  boolean isApplicable(@NotNull PsiElement context);

  /**
   * Invoked for particular context element to resolve all possible reference
   * resolve targets with the weight from {@link JSModuleBaseReference}. The higher the weight - the higher the priority of the reference.
   * For the same priority all references will be reported as potential targets for reference resolution.
   *
   * @param path         `path` of the module to resolve, without quotes
   * @param isCommonJS   is the module requested as commonJS module
   * @return potential targets of the resolve with all chosen priority targets;
   */
  @NotNull
  default Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String path, boolean isCommonJS) {
    // Offset 0 and a null parent provider are passed because only the resolve targets are needed
    // here, not reference ranges inside a literal.
    PsiReference[] references = isCommonJS ? getCommonJSModuleReferences(path, context, 0, null) : getAllReferences(path, context, 0, null);
    if (references.length == 0) return ContainerUtil.emptyList();

    List<PsiElement> result = ContainerUtil.newSmartList();
    // Starts below any possible weight, so the first reference that resolves to anything always
    // sets the weight level.
    int maxWeight = Integer.MIN_VALUE;
    for (PsiReference reference : references) {
      Collection<PsiElement> current = resolveModuleReference(reference);
      // A reference that resolves to nothing never affects the chosen weight, so an unresolved
      // high-priority reference cannot hide lower-priority targets.
      if (current.isEmpty()) continue;

      int weight = reference instanceof JSModuleBaseReference ? ((JSModuleBaseReference)reference).getWeight() : getDefaultWeight();
      // Only the highest weight wins; equal weights accumulate. Example: weights 5, 10, 10, 3 keep
      // the targets of both weight-10 references and drop the rest.
      if (weight >= maxWeight) {
        if (weight > maxWeight) {
          result.clear();
          maxWeight = weight;
        }
        result.addAll(current);
      }
    }

    return result;
  }

  /**
   * Retrieves the importing information for the provided @resolvedModuleFile at the location {@param moduleFileOrDirectory}.
   */
  @Nullable
  default JSModuleNameInfo getModuleInfo(@NotNull JSImportPathConfiguration configuration,
                                         @NotNull VirtualFile moduleFileOrDirectory,
                                         @NotNull VirtualFile resolvedModuleFile) {
    // Returning null means this contributor offers no import-name information for the file.
    return null;
  }


  /**
   * Merges references from every applicable contributor in descending default weight order, so
   * higher-weight contributors come first in the array.
   */
  @NotNull
  static PsiReference[] getReferences(@NotNull String unquoted,
                                      @NotNull PsiElement context, int offsetInFile,
                                      @Nullable PsiReferenceProvider parentProvider,
                                      boolean commonjsReferencesOnly) {
    PsiReference[] result = PsiReference.EMPTY_ARRAY;
    for (JSModuleReferenceContributor contributor : getSortedExtensions()) {
      if (!contributor.isApplicable(context)) continue;
      PsiReference[] references = commonjsReferencesOnly
                                  ? contributor.getCommonJSModuleReferences(unquoted, context, offsetInFile, parentProvider)
                                  : contributor.getAllReferences(unquoted, context, offsetInFile, parentProvider);
      result = ArrayUtil.mergeArrays(result, references);
    }
    return result;
  }

  /**
   * Returns an empty array for a null or unquoted literal; offset 1 skips the opening quote, so
   * reference ranges line up with the text inside the quotes.
   */
  static PsiReference[] getReferencesForStringLiteral(@Nullable JSLiteralExpression literalExpression,
                                                      @Nullable PsiReferenceProvider parentProvider,
                                                      boolean commonjsReferencesOnly) {
    if (literalExpression != null && literalExpression.isQuotedLiteral()) {
      String unquotedEscapedText = JSStringUtil.unquoteStringLiteralValue(literalExpression.getText());
      return getReferences(unquotedEscapedText, literalExpression, 1, parentProvider, commonjsReferencesOnly);
    }
    return PsiReference.EMPTY_ARRAY;
  }

  @NotNull
  static Collection<PsiElement> resolveModuleReference(@Nullable PsiReference reference) {
    // Resolution may be slow across many contributors, so this lets a cancelled read action stop
    // early.
    ProgressManager.checkCanceled();

    // Parent references and non-final file path segments point to directories along the way, not
    // to the module itself, so they give no targets.
    boolean directoryReference = reference instanceof JSParentReference
                                 || (reference instanceof FileReference && !((FileReference)reference).isLast());

    if (directoryReference || reference == null) return ContainerUtil.emptyList();
    if (reference instanceof PsiPolyVariantReference) {
      return JSResolveResult.toElements(((PsiPolyVariantReference)reference).multiResolve(false));
    }
    return ContainerUtil.createMaybeSingletonList(reference.resolve());
  }

  /**
   * Removes a loader prefix up to the last '!' and a query after the first '?' following it; the
   * first element is the start offset in the original string. Example: "a!b!./x.js?y" gives (4,
   * "./x.js"), and "./x.js" gives (0, "./x.js").
   */
  @NotNull
  static Pair<Integer, String> getActualPath(@NotNull String modulePath) {
    int resourcePathStartInd = modulePath.lastIndexOf('!');
    resourcePathStartInd = resourcePathStartInd >= 0 ? resourcePathStartInd + 1 : 0;

    int resourcePathEndInd = modulePath.indexOf('?', resourcePathStartInd);
    resourcePathEndInd = resourcePathEndInd >= 0 ? resourcePathEndInd : modulePath.length();

    String requiredModulePath = modulePath.substring(resourcePathStartInd, resourcePathEndInd);
    return Pair.create(resourcePathStartInd, requiredModulePath);
  }

  /**
   * Get all of the {@link JSModuleReferenceContributor} sorted by weight
   */
  @NotNull
  static Collection<JSModuleReferenceContributor> getSortedExtensions() {
    List<JSModuleReferenceContributor> contributors = new ArrayList<>(EP_NAME.getExtensionList());
    // The weight is negated so higher default weights sort first; List.sort is stable, so equal
    // weights keep registration order.
    contributors.sort(Comparator.comparing(el -> -el.getDefaultWeight()));

    return contributors;
  }
}
