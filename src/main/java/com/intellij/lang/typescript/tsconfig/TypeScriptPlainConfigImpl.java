/*
 * Stands in for a tsconfig when there is no real one: a TypeScript configuration with nothing on
 * disk behind it. Its config file is an in-memory file named "tsconfig.json", and its directory is
 * the guessed project directory. Nearly every compiler option reports its empty, false, null or
 * UNKNOWN value, and the target is fixed at ES5. The objects that do work (file inclusion, the
 * import resolve context and the import resolvers) are built fresh on each call from this config,
 * the project and the in-memory file.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigDirectoryInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPlainConfigImpl implements TypeScriptConfig {
  private final VirtualFile myBaseDirectory;
  /**
   * Created once per instance and returned by every getConfigFile call, so callers see a stable
   * identity; it also anchors the resolve context from getResolveContext.
   */
  private final LightVirtualFile myFile = new LightVirtualFile("tsconfig.json");
  @NotNull
  private final Project myProject;

  public TypeScriptPlainConfigImpl(@NotNull Project project) {
    myProject = project;
    VirtualFile dir = ProjectUtil.guessProjectDir(project);
    // guessProjectDir can return null, so an in-memory "root" file is used instead and
    // getConfigDirectory keeps its @NotNull contract.
    myBaseDirectory = dir == null ? new LightVirtualFile("root") : dir;
  }

  @Override
  public boolean isDirectoryBased() {
    // Reports the config as directory-based, which goes with getInclude handing back a directory
    // include built on this object.
    return true;
  }

  @Override
  @NotNull
  public VirtualFile getConfigFile() {
    return myFile;
  }

  @Override
  @NotNull
  public VirtualFile getConfigDirectory() {
    return myBaseDirectory;
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> getPaths() {
    return ContainerUtil.emptyList();
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> getRootDirs() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public LanguageTarget getLanguageTarget() {
    // ES5 is the fixed target because no config file exists to name another.
    return LanguageTarget.ES5;
  }

  @Override
  @Nullable
  public VirtualFile getBaseUrl() {
    return null;
  }

  @Override
  @Nullable
  public String getOutDirectory() {
    return null;
  }

  @Override
  public boolean hasErrors() {
    return false;
  }

  @Override
  public boolean isInlineSourceMap() {
    return false;
  }

  @Override
  public boolean isSourceMap() {
    return false;
  }

  @NotNull
  @Override
  public Collection<String> getLibNames() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getTypeRoots() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public ModuleResolution getResolution() {
    return ModuleResolution.UNKNOWN;
  }

  @Override
  @NotNull
  public ModuleResolution getEffectiveResolution() {
    // The effective resolution equals the declared one, since no option here could change it.
    return ModuleResolution.UNKNOWN;
  }

  @NotNull
  @Override
  public Collection<String> getTypes() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public ModuleTarget getModule() {
    return ModuleTarget.UNKNOWN;
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    // Returns false for every file, whichever value checkExclude has.
    return false;
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    return false;
  }

  @Override
  @Nullable
  public String getRawCompilerOption(@NotNull String name) {
    // Any option name yields null, just as hasCompilerOption reports every name as absent.
    return null;
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    return false;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootDirsFiles() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getExcludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<String> getIncludePatterns() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getFileList() {
    return ContainerUtil.emptyList();
  }

  @Override
  public boolean hasFilesList() {
    return false;
  }

  @Override
  public boolean hasIncludesList() {
    return false;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDependencies() {
    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public TypeScriptFileInclude getInclude() {
    // A new include object wrapping this config is made on each call, so two calls do not return
    // the same instance.
    return new TypeScriptConfigDirectoryInclude(this);
  }

  @NotNull
  @Override
  public TypeScriptImportResolveContext getResolveContext() {
    // The context is built on the in-memory config file, not on the base directory.
    return new TypeScriptImportSimpleResolveContextImpl(getConfigFile());
  }

  @Override
  public boolean allowJs() {
    return false;
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return false;
  }

  @Override
  public boolean checkJs() {
    return false;
  }

  @Override
  public boolean noImplicitAny() {
    return false;
  }

  @Override
  public boolean noImplicitThis() {
    return false;
  }

  @Override
  public boolean strictNullChecks() {
    return false;
  }

  @Override
  public boolean hasCompilerOption(@NotNull String name) {
    return false;
  }

  @Override
  public boolean strictBindCallApply() {
    return false;
  }

  @Override
  public boolean allowSyntheticDefaultImports() {
    return false;
  }

  @Override
  public boolean noLib() {
    return false;
  }

  @Nullable
  @Override
  public VirtualFile getRootDirFile() {
    // Null here matches the empty getRootDirs and getRootDirsFiles results.
    return null;
  }

  @Override
  public boolean preserveSymlinks() {
    return false;
  }

  @Override
  @Nullable
  public String jsxFactory() {
    return null;
  }

  @NotNull
  @Override
  public TypeScriptFileImports getConfigImportResolveStructure() {
    // Built anew per call from the project and this config; the result is not cached on this
    // object.
    return new TypeScriptFileImportsImpl(myProject, this);
  }

  @NotNull
  @Override
  public TypeScriptFileImportsResolver getImportResolver() {
    // The default provider is asked for a resolver bound to this config and its project on every
    // call.
    return TypeScriptImportsResolverProvider.getDefaultProvider(myProject, this);
  }

  @NotNull
  @Override
  public List<String> getPlugins() {
    return ContainerUtil.emptyList();
  }

  @Override
  public boolean keyofStringsOnly() {
    return false;
  }
}
