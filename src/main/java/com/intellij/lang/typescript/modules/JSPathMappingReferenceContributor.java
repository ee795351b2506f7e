/*
 * Supplies path-mapping references for import strings in files that are not TypeScript, using the
 * baseUrl and paths of the TypeScript config found for the containing file. getReferences passes
 * that config to the shared base-class logic and always asks for soft references. getModuleInfo
 * works the other way round: it produces a module name for a target file from the same baseUrl and
 * path mappings, for use when an import path is being built.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPathMappingReferenceContributor extends PathMappingReferenceContributorBase {

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Applies only when the host is not in a TypeScript dialect.
    return !DialectDetector.isTypeScript(host);
  }

  @Override
  @NotNull
  protected PsiReference[] getReferences(@NotNull String unquotedRefText,
                                         @NotNull PsiElement host,
                                         int offset,
                                         @Nullable PsiReferenceProvider provider,
                                         boolean isCommonJS) {
    PsiFile psiFile = host.getContainingFile();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(psiFile, true);
    // A file with no applicable config gets no path-mapping references at all.
    if (config == null) return PsiReference.EMPTY_ARRAY;
    // isSoft is always true here regardless of isCommonJS, so a mapped import that fails to
    // resolve gives a soft reference.
    return getReferencesForConfig(config, unquotedRefText, host, offset, provider, true);
  }

  @Override
  @Nullable
  public JSModuleNameInfo getModuleInfo(@NotNull JSImportPathConfiguration configuration,
                                        @NotNull VirtualFile moduleFileOrDirectory,
                                        @NotNull VirtualFile resolvedModuleFile) {
    PsiFile psiFile = configuration.getPlace().getContainingFile();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(psiFile, true);
    if (config == null) return null;

    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(configuration);
    VirtualFile  baseUrl = config.getBaseUrl();
    // Without a baseUrl there is nothing to resolve mappings against, so no module name is
    // offered.
    if (baseUrl == null) return null;
    return builder.resolveMappingsForBaseUrl(baseUrl, config.getPaths());
  }
}
