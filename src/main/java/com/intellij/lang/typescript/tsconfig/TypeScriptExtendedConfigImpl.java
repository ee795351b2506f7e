/*
 * A config is combined with the config it extends by keeping only the two references: every getter
 * forwards to one of them on each call. Most compiler options go through byOption, which prefers
 * this config when it states the option. The strictness checks also count a "strict" stated here,
 * and the files, include and exclude lists follow the has...List flags. Error state, explicit
 * compile on save and the has... queries are an OR of both configs, and dependencies are the union
 * of both sets.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigIncludeBase;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigPatternInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A config that extends another one ("extends": "./base.json"): each compiler option, and each of
 * the files, include and exclude lists, comes from the config itself when it states it, and from
 * the extended config otherwise. The file and directory of the config are its own.
 */
final class TypeScriptExtendedConfigImpl extends TypeScriptConfigBase {
  /**
   * This is the config parsed from this file. Its project, file, directory and directory-based
   * flag are reported unchanged.
   */
  @NotNull private final TypeScriptConfigImpl myConfig;
  /**
   * This is the extended config, consulted for whatever myConfig does not state.
   */
  @NotNull private final TypeScriptConfig myParent;

  TypeScriptExtendedConfigImpl(@NotNull TypeScriptConfigImpl config, @NotNull TypeScriptConfig parent) {
    myConfig = config;
    myParent = parent;
  }

  /**
   * The config that decides a compiler option: this one when it states the option.
   */
  @NotNull
  private TypeScriptConfig byOption(@NotNull String option) {
    // For example, if this config states "target" and the base does not, getLanguageTarget reads
    // this config. If only the base states it, or neither does, the parent's answer applies,
    // including its default.
    return myConfig.hasCompilerOption(option) ? myConfig : myParent;
  }

  @NotNull
  @Override
  protected Project getProject() {
    return myConfig.getProject();
  }

  @Override
  public boolean isDirectoryBased() {
    return myConfig.isDirectoryBased();
  }

  @NotNull
  @Override
  public VirtualFile getConfigFile() {
    return myConfig.getConfigFile();
  }

  @NotNull
  @Override
  public VirtualFile getConfigDirectory() {
    return myConfig.getConfigDirectory();
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> getPaths() {
    return byOption(PATHS).getPaths();
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> getRootDirs() {
    return byOption(ROOT_DIRS).getRootDirs();
  }

  @NotNull
  @Override
  public LanguageTarget getLanguageTarget() {
    return byOption(TARGET_OPTION).getLanguageTarget();
  }

  @Nullable
  @Override
  public VirtualFile getBaseUrl() {
    return byOption(BASE_URL).getBaseUrl();
  }

  @Nullable
  @Override
  public String getOutDirectory() {
    return byOption(OUT_DIR).getOutDirectory();
  }

  @Override
  public boolean hasErrors() {
    // An error in either config makes the combined one report errors, so a broken base config
    // shows up here too.
    return myConfig.hasErrors() || myParent.hasErrors();
  }

  @Override
  public boolean isInlineSourceMap() {
    return byOption(INLINE_SOURCE_MAP).isInlineSourceMap();
  }

  @Override
  public boolean isSourceMap() {
    return byOption(SOURCE_MAP).isSourceMap();
  }

  @NotNull
  @Override
  public Collection<String> getLibNames() {
    return byOption(LIB).getLibNames();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getTypeRoots() {
    return byOption(TYPE_ROOTS).getTypeRoots();
  }

  @NotNull
  @Override
  public ModuleResolution getResolution() {
    return byOption(MODULE_RESOLUTION).getResolution();
  }

  @NotNull
  @Override
  public Collection<String> getTypes() {
    return byOption(TYPES).getTypes();
  }

  @NotNull
  @Override
  public ModuleTarget getModule() {
    return byOption(MODULE).getModule();
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    TypeScriptConfigIncludeBase include = getInclude();
    // Inclusion is answered only by a pattern-based include; any other include kind gives false,
    // whatever the file.
    return include instanceof TypeScriptConfigPatternInclude && ((TypeScriptConfigPatternInclude)include).isIncludedFile(file, checkExclude);
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    return getInclude().isFromFilesList(file);
  }

  @Nullable
  @Override
  public String getRawCompilerOption(@NotNull String optionName) {
    // The raw text follows the same rule as the typed getters, so an option stated here hides the
    // base's value for that option.
    return byOption(optionName).getRawCompilerOption(optionName);
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    return myConfig.hasExplicitCompileOnSave() || myParent.hasExplicitCompileOnSave();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootDirsFiles() {
    return byOption(ROOT_DIRS).getRootDirsFiles();
  }

  @NotNull
  @Override
  public Collection<String> getExcludePatterns() {
    // Each list is taken whole from one config and never merged. For example, with a base exclude
    // of [a] and an own exclude of [b], the result is [b].
    return myConfig.hasExcludeList() ? myConfig.getExcludePatterns() : myParent.getExcludePatterns();
  }

  @NotNull
  @Override
  public Collection<String> getIncludePatterns() {
    return myConfig.hasIncludesList() ? myConfig.getIncludePatterns() : myParent.getIncludePatterns();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getFileList() {
    return myConfig.hasFilesList() ? myConfig.getFileList() : myParent.getFileList();
  }

  @Override
  public boolean hasFilesList() {
    // This is true when either config has a files list, which matches getFileList falling back to
    // the parent's list.
    return myConfig.hasFilesList() || myParent.hasFilesList();
  }

  @Override
  public boolean hasIncludesList() {
    return myConfig.hasIncludesList() || myParent.hasIncludesList();
  }

  /**
   * This config file and every config file it extends, directly or not.
   */
  @NotNull
  @Override
  public Collection<VirtualFile> getDependencies() {
    // Own dependencies come first, and the LinkedHashSet keeps that order while dropping a file
    // listed by both configs.
    Set<VirtualFile> result = new LinkedHashSet<>(myConfig.getDependencies());
    result.addAll(myParent.getDependencies());
    return result;
  }

  @Override
  public boolean allowJs() {
    return byOption(ALLOW_JS).allowJs();
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return byOption(SUPPRESS_EXCESS_PROPERTY_ERRORS).suppressExcessPropertyChecks();
  }

  @Override
  public boolean checkJs() {
    return byOption(CHECK_JS).checkJs();
  }

  @Override
  public boolean noImplicitAny() {
    // For example, suppose this config states "strict" and the base states "noImplicitAny": false.
    // Then own is true, so myConfig.noImplicitAny() decides and the base's value is not read.
    boolean own = myConfig.hasCompilerOption(NO_IMPLICIT_ANY) || myConfig.hasCompilerOption(STRICT);
    return own ? myConfig.noImplicitAny() : myParent.noImplicitAny();
  }

  @Override
  public boolean noImplicitThis() {
    boolean own = myConfig.hasCompilerOption(NO_IMPLICIT_THIS) || myConfig.hasCompilerOption(STRICT);
    return own ? myConfig.noImplicitThis() : myParent.noImplicitThis();
  }

  /**
   * "strict" stated here decides as well, since it implies the check.
   */
  @Override
  public boolean strictNullChecks() {
    boolean own = myConfig.hasCompilerOption(STRICT_NULL_CHECKS) || myConfig.hasCompilerOption(STRICT);
    return own ? myConfig.strictNullChecks() : myParent.strictNullChecks();
  }

  @Override
  public boolean hasCompilerOption(@NotNull String option) {
    // This answers whether either config states the option, so it is true for options inherited
    // from the base, unlike the own-only check that byOption makes.
    return myConfig.hasCompilerOption(option) || myParent.hasCompilerOption(option);
  }

  @Override
  public boolean strictBindCallApply() {
    boolean own = myConfig.hasCompilerOption(STRICT_BIND_CALL_APPLY) || myConfig.hasCompilerOption(STRICT);
    return own ? myConfig.strictBindCallApply() : myParent.strictBindCallApply();
  }

  @Override
  public boolean allowSyntheticDefaultImports() {
    return byOption(ALLOW_SYNTHETIC_DEFAULT_IMPORTS).allowSyntheticDefaultImports();
  }

  @Override
  public boolean noLib() {
    return byOption(NO_LIB).noLib();
  }

  @Nullable
  @Override
  public VirtualFile getRootDirFile() {
    return byOption(ROOT_DIR).getRootDirFile();
  }

  @Override
  public boolean preserveSymlinks() {
    return byOption(PRESERVE_SYMLINKS).preserveSymlinks();
  }

  @Nullable
  @Override
  public String jsxFactory() {
    return byOption(JSX_FACTORY).jsxFactory();
  }

  @NotNull
  @Override
  public List<String> getPlugins() {
    return byOption(PLUGINS).getPlugins();
  }

  @Override
  public boolean keyofStringsOnly() {
    return byOption(KEYOF_STRINGS_ONLY).keyofStringsOnly();
  }

  @Override
  public String toString() {
    return "TypeScriptExtendedConfigImpl{" + myConfig + " extends " + myParent + '}';
  }
}
