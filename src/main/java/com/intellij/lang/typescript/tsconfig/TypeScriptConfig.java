/*
 * Defines the read-only view of a parsed tsconfig.json or jsconfig.json, with the JSON key names
 * and default values used to read it. Accessors cover the config's file and directory, path
 * mappings, compiler options, include and exclude rules, and the import-resolution objects built
 * from them. The nested LanguageTarget, ModuleResolution and ModuleTarget types give typed values
 * for the target, moduleResolution and module options. getEffectiveResolution combines the last
 * two when resolution is not stated explicitly.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptConfig {
  @SuppressWarnings("unused")
  @Deprecated
  String OUT_PROPERTY = "out";
  String FILES_PROPERTY = "files";
  String DECLARATION_DIR_PROPERTY = "declarationDir";
  String EXCLUDES_PROPERTY = "exclude";
  String INCLUDES_PROPERTY = "include";
  String COMPILER_OPTIONS_PROPERTY = "compilerOptions";
  String REFERENCES = "references";
  String REFERENCES_PATH = "path";
  String COMPILE_ON_SAVE = "compileOnSave";
  String INLINE_SOURCE_MAP = "inlineSourceMap";
  String SOURCE_MAP = "sourceMap";
  String ALLOW_SYNTHETIC_DEFAULT_IMPORTS = "allowSyntheticDefaultImports";
  String REACT_NAMESPACE = "reactNamespace";
  String EXTENDS = "extends";

  String TS_CONFIG_JSON = "tsconfig.json";
  String JS_CONFIG_JSON = "jsconfig.json";
  String TARGET_OPTION = "target";
  String JSX_FACTORY = "jsxFactory";
  String OUT_DIR = "outDir";
  String OUT_FILE = "outFile";
  String PATHS = "paths";
  String ROOT_DIRS = "rootDirs";
  String ROOT_DIR = "rootDir";
  String ALLOW_JS = "allowJs";
  String CHECK_JS = "checkJs";
  String STRICT_NULL_CHECKS = "strictNullChecks";
  String STRICT = "strict";
  String STRICT_BIND_CALL_APPLY = "strictBindCallApply";
  String NO_IMPLICIT_ANY = "noImplicitAny";
  String NO_IMPLICIT_THIS = "noImplicitThis";
  String KEYOF_STRINGS_ONLY = "keyofStringsOnly";
  String BASE_URL = "baseUrl";
  String MODULE_RESOLUTION = "moduleResolution";
  String MODULE = "module";
  String TYPES = "types";
  String LIB = "lib";
  String NO_LIB = "noLib";
  String PRESERVE_SYMLINKS = "preserveSymlinks";
  String TYPE_ROOTS = "typeRoots";
  @SuppressWarnings("unused")
  String SUPPRESS_EXCESS_PROPERTY_ERRORS = "suppressExcessPropertyErrors";

  /**
   * The default exclude values are the same set that JSLibraryUtil uses for library root directory
   * names.
   */
  Collection<String> DEFAULT_EXCLUDE_VALUES = JSLibraryUtil.LIBRARY_ROOT_DIR_NAME_SET;
  /**
   * ES5 is the default target; ES3 and ES5 share the library name "lib.d.ts" and differ only in
   * priority.
   */
  LanguageTarget DEFAULT_LANGUAGE_TARGET = LanguageTarget.ES5;

  String TYPES_MODULE = "@types";
  String TYPES_MODULE_WITH_SEPARATOR = "@types/";

  String DEFAULT_TYPES_DIRECTORY = "node_modules/@types";

  String MODULE_RESOLUTION_NODE = "node";
  String MODULE_RESOLUTION_CLASSIC = "classic";
  String MODULE_COMMON_JS = "commonjs";

  String PLUGINS = "plugins";

  boolean isDirectoryBased();

  @NotNull
  VirtualFile getConfigFile();

  @NotNull
  VirtualFile getConfigDirectory();

  @NotNull
  Collection<JSModulePathSubstitution> getPaths();

  @NotNull
  Collection<PsiFileSystemItem> getRootDirs();

  @NotNull
  LanguageTarget getLanguageTarget();

  @Nullable
  VirtualFile getBaseUrl();

  @Nullable
  String getOutDirectory();

  boolean hasErrors();

  boolean isInlineSourceMap();

  boolean isSourceMap();

  @NotNull
  Collection<String> getLibNames();

  @NotNull
  Collection<VirtualFile> getTypeRoots();

  // explicitly stated
  @NotNull
  ModuleResolution getResolution();

  /**
   * getResolution reports only what the config states; this always yields NODE or CLASSIC or a
   * stated value. The base class derives it from getModule when the stated value is UNKNOWN.
   */
  @NotNull
  ModuleResolution getEffectiveResolution();

  @NotNull
  Collection<String> getTypes();

  // explicitly stated
  @NotNull
  ModuleTarget getModule();

  boolean isIncludedFile(@NotNull VirtualFile file, boolean isResolveFile);

  boolean isFromFileList(@NotNull VirtualFile file);

  @Nullable
  String getRawCompilerOption(@NotNull String optionName);

  boolean hasExplicitCompileOnSave();

  @NotNull
  Collection<VirtualFile> getRootDirsFiles();

  @NotNull
  Collection<String> getExcludePatterns();

  @NotNull
  Collection<String> getIncludePatterns();

  @NotNull
  Collection<VirtualFile> getFileList();

  boolean hasFilesList();

  boolean hasIncludesList();

  @NotNull
  Collection<VirtualFile> getDependencies();

  @NotNull
  TypeScriptFileInclude getInclude();

  @NotNull
  TypeScriptImportResolveContext getResolveContext();

  /**
   * Decided only by the config file's name: exactly jsconfig.json counts as a JS config, and any
   * other name, including tsconfig.json, does not.
   */
  default boolean isJSConfig() {
    return JS_CONFIG_JSON.equals(getConfigFile().getName());
  }

  boolean allowJs();

  boolean suppressExcessPropertyChecks();

  boolean checkJs();

  boolean noImplicitAny();

  boolean noImplicitThis();

  boolean strictNullChecks();

  boolean hasCompilerOption(@NotNull String option);

  boolean strictBindCallApply();

  boolean allowSyntheticDefaultImports();

  boolean noLib();

  @Nullable
  VirtualFile getRootDirFile();

  boolean preserveSymlinks();

  @Nullable
  String jsxFactory();

  @NotNull
  TypeScriptFileImports getConfigImportResolveStructure();

  @NotNull
  TypeScriptFileImportsResolver getImportResolver();

  @NotNull
  List<String> getPlugins();

  boolean keyofStringsOnly();

  /**
   * Pairs a compilation target with its default library name and a priority for ranking targets
   * against each other.
   */
  class LanguageTarget {
    /**
     * NEXT uses this value, so no other target can rank above it.
     */
    public static final int MAX_PRIORITY = Integer.MAX_VALUE;
    public static final int NON_STANDARD_PRIORITY = 3;

    /**
     * ES3 through ES6 rank 0, 1 and 2; ES6 is the first of these with its own library name.
     */
    public static final LanguageTarget ES3 = new LanguageTarget("lib.d.ts", 0);
    public static final LanguageTarget ES5 = new LanguageTarget("lib.d.ts", 1);
    public static final LanguageTarget ES6 = new LanguageTarget("es6", 2);
    public static final LanguageTarget NEXT = new LanguageTarget("esnext.full", MAX_PRIORITY);

    @NotNull
    public final String libName;

    // the higher, the better
    public final int priority;

    /**
     * The constructor is package-private, so targets outside the four constants here can be
     * created only within this package.
     */
    LanguageTarget(@NotNull String libName, int prio) {
      this.libName = libName;
      this.priority = prio;
    }
  }

  /**
   * UNKNOWN is the value getEffectiveResolution treats as not stated, falling back to the module
   * option.
   */
  enum ModuleResolution {
    NODE, CLASSIC, UNKNOWN
  }

  /**
   * Only COMMON_JS changes the derived resolution; OTHER and UNKNOWN both lead to CLASSIC in
   * getEffectiveResolution.
   */
  enum ModuleTarget {
    COMMON_JS, OTHER, UNKNOWN
  }
}
