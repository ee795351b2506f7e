/*
 * Turns the paths section of a TypeScript config into references for one import string.
 * getReferencesForConfig picks the substitution that best matches the text and expands its
 * mappings with the matched star text. Those mappings become paths relative to baseUrl, and both
 * the star-form and exact paths go to a JSMappingReferenceSet, which subclasses can replace by
 * overriding createReferenceSet. Subclasses decide where the config comes from.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class PathMappingReferenceContributorBase extends JSBaseModuleReferenceContributor {
  @NotNull
  protected final PsiReference[] getReferencesForConfig(@NotNull TypeScriptConfig configForFile,
                                                        @NotNull String unquotedRefText,
                                                        @NotNull PsiElement host,
                                                        int offset,
                                                        @Nullable PsiReferenceProvider provider,
                                                        boolean isSoft) {
    VirtualFile baseUrl = configForFile.getBaseUrl();
    if (baseUrl == null) return PsiReference.EMPTY_ARRAY;
    Collection<JSModulePathSubstitution> allSubstitutions = configForFile.getPaths();
    if (allSubstitutions.isEmpty()) return PsiReference.EMPTY_ARRAY;
    // The pair holds the chosen substitution and the string that later replaces the star in its
    // exact mappings; null means no pattern matched.
    Pair<JSModulePathSubstitution, String> element = JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, allSubstitutions);
    if (element == null) return PsiReference.EMPTY_ARRAY;
    JSModulePathSubstitution substitution = element.getFirst();
    String star = element.getSecond();
    // The same substitution is expanded twice: with the flag true for the mappings used as
    // star-form paths and with false for the exact ones.
    Collection<String> fileReferenceUrls = JSPathMappingsUtil.getMappings(substitution, star, true);
    Collection<String> exactReferenceUrls = JSPathMappingsUtil.getMappings(substitution, star, false);

    // Only when both lists are empty is nothing returned; either one alone still yields
    // references.
    if (exactReferenceUrls.isEmpty() && fileReferenceUrls.isEmpty()) return PsiReference.EMPTY_ARRAY;

    JSMappingReferenceSet referenceSet = createReferenceSet(configForFile, unquotedRefText, host, offset, provider, isSoft);
    List<String> exactReferencePaths = getExactReferencePaths(baseUrl, star, exactReferenceUrls);
    final List<String> starReferencePaths = convertPaths(baseUrl, fileReferenceUrls);
    return referenceSet.getAliasedAndExactReferences(substitution, starReferencePaths, exactReferencePaths)
                    .toArray(PsiReference.EMPTY_ARRAY);
  }

  /**
   * Hook for subclasses that need a different reference set; the base version builds a plain set
   * from the text, host, offset and provider.
   */
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull TypeScriptConfig config,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset,
                                                     @Nullable PsiReferenceProvider provider,
                                                     boolean isSoft) {
    return new JSMappingReferenceSet(unquotedRefText, host, offset, provider);
  }

  /**
   * For star-form mappings the star is stripped rather than filled in, and the rest is made
   * relative to baseUrl unless it is already absolute.
   */
  private static List<String> convertPaths(VirtualFile baseUrl, Collection<String> fileReferenceUrls) {
    return ContainerUtil.map(fileReferenceUrls,
                             (el) -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl,
                                                                                                     JSPathMappingsUtil.getPatternOrMappingWithoutStar(el)));
  }

  @NotNull
  private static List<String> getExactReferencePaths(@NotNull VirtualFile baseUrl, @Nullable String star, @NotNull Collection<String> exactReferenceUrls) {
    return exactReferenceUrls.stream()
      .map((el) -> JSPathMappingsUtil.replaceStarForMapping(el, star))
      .map((el) -> JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, el))
      .collect(Collectors.toList());
  }

  @Override
  public int getDefaultWeight() {
    // Reports the path-mapping module type's weight as this contributor's default weight.
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight();
  }
}
