/*
 * Turns a config file into a TypeScriptConfig, follows its extends chain and caches the result on
 * the PSI file, while giving subclasses shared logic and lazily built helpers. parseAndCacheConfig
 * is the cached entry point; on a cache miss it calls getConfig, which recursively wraps each
 * config around its parent and stops at cycles, then records every file in the chain as a cache
 * dependency. Each instance builds its include checker, resolve context, import resolver and
 * import structure once, on first use. The resolver and the import structure depend on the
 * subclass's getProject. Both static lookup paths assert read access.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigDirectoryInclude;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigFilesInclude;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigIncludeBase;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigPatternInclude;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class TypeScriptConfigBase implements TypeScriptConfig {
  /**
   * Files that look like library files map to null, so configs inside libraries are never parsed
   * here.
   */
  private static final Function<PsiFile, TypeScriptConfig> MAP_TO_CONFIG = file -> JSLibraryUtil.isProbableLibraryFile(file.getVirtualFile())
                                                                                ? null
                                                                                : getConfig(file);

  private final NotNullLazyValue<TypeScriptFileImportsImpl> myImportStructure =
    NotNullLazyValue.createValue(() -> new TypeScriptFileImportsImpl(getProject(), this));

  private final NotNullLazyValue<TypeScriptConfigIncludeBase> myIncludeChecker = new NotNullLazyValue<TypeScriptConfigIncludeBase>() {
    @NotNull
    @Override
    protected TypeScriptConfigIncludeBase compute() {
      // Include patterns take precedence over a files list; a config with neither falls back to
      // directory-based inclusion.
      if (TypeScriptConfigBase.this.hasIncludesList()) {
        return new TypeScriptConfigPatternInclude(TypeScriptConfigBase.this);
      }
      if (TypeScriptConfigBase.this.hasFilesList()) {
        return new TypeScriptConfigFilesInclude(TypeScriptConfigBase.this);
      }
      return new TypeScriptConfigDirectoryInclude(TypeScriptConfigBase.this);
    }
  };

  private final NotNullLazyValue<TypeScriptImportResolveContext> myResolveContext = new NotNullLazyValue<TypeScriptImportResolveContext>() {
    @NotNull
    @Override
    protected TypeScriptImportResolveContext compute() {
      return new TypeScriptImportConfigResolveContextImpl(TypeScriptConfigBase.this);
    }
  };

  private final NotNullLazyValue<TypeScriptFileImportsResolver> myImportResolver = new NotNullLazyValue<TypeScriptFileImportsResolver>() {
    @NotNull
    @Override
    protected TypeScriptFileImportsResolver compute() {
      return TypeScriptImportsResolverProvider.getResolver(getProject(),
                                                           TypeScriptConfigBase.this);
    }
  };

  @Nullable
  static TypeScriptConfig parseAndCacheConfig(@Nullable VirtualFile file, PsiManager psiManager) {
    // A missing or invalid file yields null before any read-access check or PSI lookup.
    if (file == null || !file.isValid()) return null;

    ApplicationManager.getApplication().assertReadAccessAllowed();

    PsiFile psiFile = psiManager.findFile(file);
    if (psiFile == null) {
      return null;
    }

    // The value is cached on the PSI file and recomputed when any recorded dependency changes. A
    // null result depends only on the file itself, while a parsed config also depends on every
    // file it extends.
    return CachedValuesManager.getCachedValue(psiFile, () -> {
      TypeScriptConfig config = MAP_TO_CONFIG.fun(psiFile);
      if (config == null) {
        return CachedValueProvider.Result.create(null, psiFile);
      }
      Collection<Object> depends = ContainerUtil.newArrayList(psiFile);
      addAdditionalDepsForConfig(config, depends, psiManager);
      return CachedValueProvider.Result.create(config, depends);
    });
  }

  /**
   * Adds each extended config file to the dependencies, as a PSI file when one exists and
   * otherwise as the virtual file.
   */
  private static void addAdditionalDepsForConfig(@NotNull TypeScriptConfig config, @NotNull Collection<Object> depends,
                                                 @NotNull PsiManager manager) {
    VirtualFile virtualFile = config.getConfigFile();
    for (VirtualFile file : config.getDependencies()) {
      // The config's own file is already the first dependency, so it is skipped to avoid adding it
      // twice.
      if (file.equals(virtualFile)) {
        continue;
      }
      PsiFile dep = manager.findFile(file);
      depends.add(dep != null ? dep : file);
    }
  }

  static TypeScriptConfig getConfig(@NotNull PsiFile rawFile) {
    return getConfig(rawFile, new HashSet<VirtualFile>());
  }

  /**
   * The visited set breaks extends cycles. If a extends b and b extends a, the second visit of a
   * returns null, so b stays a simple config and a becomes an extended config over b.
   */
  @Nullable
  static TypeScriptConfig getConfig(@NotNull PsiFile rawFile, @NotNull Collection<? super VirtualFile> visited) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (!visited.add(rawFile.getVirtualFile())) {
      return null;
    }
    // A file that cannot be read as a config yields null, and this stops the chain at that point.
    TypeScriptConfigImpl simpleConfig = TypeScriptConfigImpl.getSimpleConfigImpl(rawFile);
    if (simpleConfig == null) {
      return null;
    }
    final VirtualFile parent = simpleConfig.getExtendsParent();
    if (parent == null) {
      return simpleConfig;
    }
    PsiManager manager = rawFile.getManager();
    PsiFile configFile = manager.findFile(parent);
    if (configFile == null) {
      // An unresolvable or unparsable parent is ignored, and the child is returned on its own
      // rather than failing.
      return simpleConfig;
    }
    TypeScriptConfig parentConfig = getConfig(configFile, visited);
    if (parentConfig == null) {
      return simpleConfig;
    }
    return new TypeScriptExtendedConfigImpl(simpleConfig, parentConfig);
  }

  @Override
  @NotNull
  public final ModuleResolution getEffectiveResolution() {
    ModuleResolution resolution = getResolution();
    if (resolution != ModuleResolution.UNKNOWN) {
      return resolution;
    }
    ModuleTarget module = getModule();
    // Used only when no resolution is stated: module "commonjs" gives NODE, and any other or
    // missing module gives CLASSIC.
    return module == ModuleTarget.COMMON_JS ? ModuleResolution.NODE : ModuleResolution.CLASSIC;
  }

  @Override
  @NotNull
  public final TypeScriptConfigIncludeBase getInclude() {
    return myIncludeChecker.getValue();
  }

  @Override
  @NotNull
  public final TypeScriptImportResolveContext getResolveContext() {
    return myResolveContext.getValue();
  }

  @Override
  @NotNull
  public final TypeScriptFileImportsResolver getImportResolver() {
    return myImportResolver.getValue();
  }

  @Override
  @NotNull
  public final TypeScriptFileImports getConfigImportResolveStructure() {
    return myImportStructure.getValue();
  }

  /**
   * Supplies the project used when building the import structure and the import resolver.
   */
  @NotNull
  protected abstract Project getProject();
}
