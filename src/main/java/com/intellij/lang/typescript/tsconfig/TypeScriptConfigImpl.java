/*
 * Builds an in-memory view of a tsconfig or jsconfig JSON file from its PSI tree, as a subclass of
 * TypeScriptConfigBase. A static factory checks read access, finds the top-level JSON object and
 * picks a constructor. One constructor fills defaults when there is no object. The other reads
 * compilerOptions, files, include, exclude, extends and compileOnSave. Plain options are parsed
 * once in the constructor, while anything that turns a path into a virtual file or PSI element
 * (files list, rootDirs, typeRoots, baseUrl, rootDir) is resolved lazily on first access from
 * stored strings and the config directory. Entries under compilerOptions.paths become nested
 * substitution objects that point back at their JSON property.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigIncludeBase;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptConfigPatternInclude;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TypeScriptConfigImpl extends TypeScriptConfigBase {
  /**
   * Resolves the raw rootDir option against the config directory, or as an absolute path, on first
   * access. It is null when the option is absent; otherwise it is whatever the path lookup
   * returns, which can also be null.
   */
  private final NullableLazyValue<VirtualFile> myRootDirValue = NullableLazyValue.createValue(() -> {
    String rootDir = getRootDir();
    return rootDir == null ? null : JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(rootDir, getConfigDirectory());
  });
  @NotNull private final VirtualFile myConfigFile;
  /**
   * Raw compilerOptions keyed by the unquoted property name. String literals are stored as their
   * unquoted value and every other value as its JSON source text, so "strict": true is stored as
   * "true" and "outDir": "dist" as "dist".
   */
  @NotNull private final Map<String, String> myOptions;
  @NotNull private final VirtualFile myConfigDirectory;
  /**
   * Lazy because building it resolves file references. It is a constant empty list in the defaults
   * constructor.
   */
  @NotNull private final NotNullLazyValue<Collection<VirtualFile>> myFilesList;
  @NotNull private final Collection<String> myExcludePatterns;
  @NotNull private final Collection<String> myIncludedPatterns;
  private final boolean myAllowJs;
  private final boolean myCheckJs;
  private final boolean mySuppressExcessPropertyChecks;
  @NotNull private final LanguageTarget myLanguageTarget;
  /**
   * These three flags record only that the property is present, so an empty or non-array value
   * still counts as a list being given.
   */
  private final boolean myHasFilesList;
  private final boolean myHasIncludeList;
  private final boolean myHasExcludeList;
  @NotNull private final Collection<String> myRootDirs;
  @NotNull private final Collection<JSModulePathSubstitution> myPaths;
  @Nullable private final String myBaseUrl;
  private final boolean myInlineSourceMap;
  private final boolean mySourceMap;
  @Nullable private final VirtualFile myExtendsPath;
  @NotNull private final Project myProject;
  private final boolean myHasErrors;
  /**
   * True when neither files nor include is present, which means the config covers its directory
   * rather than explicit entries.
   */
  private final boolean myDirectoryBased;
  @Nullable private final String myModuleResolution;
  @Nullable private final String myModule;
  /**
   * Mutable list filled as the last step of the JSON constructor and returned as is by getPlugins.
   */
  @NotNull private final List<String> myPlugins = new ArrayList<>();
  private final boolean myHasExplicitCompileOnSave;
  private final boolean myNoImplicitAny;
  private final boolean myNoImplicitThis;
  private final boolean myStrictNullChecks;
  private final boolean myStrictBindCallApply;
  private final boolean myStrict;
  private final boolean myNoLib;
  private final boolean myPreserveSymlinks;
  private final boolean myKeyofStringsOnly;
  @NotNull private final Collection<String> myTypeRoots;
  /**
   * Entries of the lib array, each mapped through TypeScriptConfigUtil.toLibraryName.
   */
  private final Collection<String> myLibs;
  @NotNull private final Collection<String> myTypes;
  private final NotNullLazyValue<Collection<VirtualFile>> myTypeRootFiles = new NotNullLazyValue<Collection<VirtualFile>>() {
    @NotNull
    @Override
    protected Collection<VirtualFile> compute() {
      if (myTypeRoots.isEmpty()) {
        VirtualFile typesNodeDirectory = null;
        VirtualFile resolveRoot = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(getConfigFile());
        if (resolveRoot != null) typesNodeDirectory = resolveRoot.findChild("@types");
        return ContainerUtil.createMaybeSingletonList(typesNodeDirectory);
      }
      ArrayList<VirtualFile> typesFiles = new ArrayList<>();
      for (String typeDir : myTypeRoots) {
        // Empty entries are skipped instead of being handed to path resolution. Entries that do
        // not resolve are dropped below.
        if (StringUtil.isEmpty(typeDir)) continue;
        VirtualFile typeRootFile = JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(typeDir, getConfigDirectory());
        if (typeRootFile != null) {
          typesFiles.add(typeRootFile);
        }
      }
      return typesFiles;
    }
  };
  /**
   * Lazily resolves baseUrl relative to the config directory, or as an absolute path. It is null
   * when the option is missing or not a string.
   */
  private final NullableLazyValue<VirtualFile> myBaseUrlFile = new NullableLazyValue<VirtualFile>() {
    @Override
    protected VirtualFile compute() {
      if (myBaseUrl == null) return null;
      return JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(myBaseUrl, getConfigDirectory());
    }
  };
  /**
   * Turns each rootDirs entry into a PSI directory. Entries whose path does not resolve, or for
   * which findDirectory gives null, are left out by mapNotNull.
   */
  private final NotNullLazyValue<Collection<PsiFileSystemItem>> myRootDirPsiElements = new NotNullLazyValue<Collection<PsiFileSystemItem>>() {
    @NotNull
    @Override
    protected Collection<PsiFileSystemItem> compute() {
      // The early return skips any PsiManager lookup when rootDirs is absent or empty.
      if (myRootDirs.isEmpty()) {
        return ContainerUtil.emptyList();
      }
      return ContainerUtil.mapNotNull(myRootDirs, filePath -> {
        VirtualFile file = JSPathMappingsUtil.getRelativeOrAbsoluteFilePath(filePath, getConfigDirectory());
        if (file != null) {
          return PsiManager.getInstance(myProject).findDirectory(file);
        }
        return null;
      });
    }
  };

  /**
   * Derived from the PSI directory list, so it contains only the entries that became PSI
   * directories, in the same order.
   */
  private final NotNullLazyValue<Collection<VirtualFile>> myRootDirFiles = new NotNullLazyValue<Collection<VirtualFile>>() {
    @NotNull
    @Override
    protected Collection<VirtualFile> compute() {
      return ContainerUtil.map(myRootDirPsiElements.getValue(), PsiFileSystemItem::getVirtualFile);
    }
  };

  /**
   * Used when the JSON file has no top-level object. Every option takes its default value, exclude
   * falls back to the default patterns, and the config counts as directory-based. Only the error
   * flag comes from the file.
   */
  private TypeScriptConfigImpl(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull VirtualFile configDirectory, boolean hasErrors) {
    myConfigFile = configFile;
    myConfigDirectory = configDirectory;
    myOptions = new HashMap<>();
    myFilesList = NotNullLazyValue.createConstantValue(ContainerUtil.emptyList());
    myIncludedPatterns = ContainerUtil.emptyList();
    myExcludePatterns = DEFAULT_EXCLUDE_VALUES;
    myLanguageTarget = DEFAULT_LANGUAGE_TARGET;
    myRootDirs = ContainerUtil.emptyList();
    myPaths = ContainerUtil.emptyList();
    myBaseUrl = null;
    myProject = project;
    myHasErrors = hasErrors;
    myDirectoryBased = true;
    myInlineSourceMap = false;
    mySourceMap = false;
    myLibs = ContainerUtil.emptyList();
    myModuleResolution = null;
    myModule = null;
    myTypeRoots = ContainerUtil.emptyList();
    myTypes = ContainerUtil.emptyList();
    myExtendsPath = null;
    myHasFilesList = false;
    myHasIncludeList = false;
    myHasExcludeList = false;
    myAllowJs = false;
    myCheckJs = false;
    mySuppressExcessPropertyChecks = false;
    myHasExplicitCompileOnSave = false;
    myNoImplicitAny = false;
    myNoImplicitThis = false;
    myStrictNullChecks = false;
    myStrictBindCallApply = false;
    myStrict = false;
    myNoLib  = false;
    myPreserveSymlinks = false;
    myKeyofStringsOnly = false;
  }

  public boolean hasExcludeList() {
    return myHasExcludeList;
  }

  /**
   * Must run inside a read action, which is asserted. Returns null for non-JSON files and for
   * files without a virtual file or parent directory. Otherwise it always returns a config, even
   * when the JSON has syntax errors.
   */
  @Nullable
  static TypeScriptConfigImpl getSimpleConfigImpl(@NotNull final PsiFile rawFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (!(rawFile instanceof JsonFile)) return null;

    Project project = rawFile.getProject();
    final JsonFile file = (JsonFile)rawFile;
    final VirtualFile configVirtualFile = rawFile.getVirtualFile();
    final VirtualFile configFile = file.getVirtualFile();
    if (configFile == null) return null;
    VirtualFile configDirectory = configFile.getParent();
    if (configDirectory == null) return null;

    // Tree loading is forced here so the PSI children can be walked even where AstLoadingFilter
    // would otherwise refuse to build the AST.
    final JsonObject jsonObject = AstLoadingFilter.forceAllowTreeLoading(file, () -> PsiTreeUtil.getChildOfType(file, JsonObject.class));
    // Parse errors are only recorded. Whatever JSON parsed is still read into the config.
    boolean hasErrors = PsiTreeUtil.hasErrorElements(file);

    return jsonObject == null
           ? new TypeScriptConfigImpl(project, configVirtualFile, configDirectory, hasErrors)
           : new TypeScriptConfigImpl(project, configVirtualFile, configDirectory, jsonObject, hasErrors);
  }

  @Nullable
  VirtualFile getExtendsParent() {
    return myExtendsPath;
  }

  /**
   * Resolves every string entry of the files array through its PSI references. For file references
   * only the last segment is resolved, so for "src/a.ts" the file a.ts is added and the
   * intermediate src directory is not. Other kinds of reference are resolved directly. Non-string
   * entries are ignored, and the HashSet drops duplicates.
   */
  @NotNull
  private static Collection<VirtualFile> getFiles(@Nullable JsonProperty filesProperty) {
    if (filesProperty == null) return ContainerUtil.emptyList();

    final JsonValue value = filesProperty.getValue();
    if (!(value instanceof JsonArray)) return ContainerUtil.emptyList();

    HashSet<VirtualFile> files = new HashSet<>();

    final JsonArray arrayWithFiles = (JsonArray)value;
    for (JsonValue jsonValue : arrayWithFiles.getValueList()) {
      if (jsonValue instanceof JsonStringLiteral) {
        for (PsiReference reference : jsonValue.getReferences()) {
          if (!(reference instanceof FileReference) || ((FileReference)reference).isLast()) {
            final PsiElement psiElement = reference.resolve();
            if (psiElement instanceof PsiFileSystemItem) {
              files.add(((PsiFileSystemItem)psiElement).getVirtualFile());
            }
          }
        }
      }
    }

    return files;
  }

  @NotNull
  private static Map<String, String> getCompilerOptions(@Nullable final JsonValue value) {
    final HashMap<String, String> result = new HashMap<>();
    if (!(value instanceof JsonObject)) return result;

    final JsonObject jsonObject = (JsonObject)value;
    for (JsonProperty optionProperty : jsonObject.getPropertyList()) {
      final String optionName = optionProperty.getName();
      final JsonValue optionValue = optionProperty.getValue();
      // Properties with no parsed value, such as "target": with nothing after it, are skipped, so
      // the map never holds null values.
      if (optionValue == null) continue;
      // Unquotes string literals but keeps other values as raw text. For example, "lib": ["es5"]
      // is stored as the text ["es5"].
      final String optionText = optionValue instanceof JsonStringLiteral ? ((JsonStringLiteral)optionValue).getValue() : optionValue.getText();
      result.put(StringUtil.unquoteString(optionName), optionText);
    }

    return result;
  }

  /**
   * Reads every supported setting from the top-level object. The option map is assigned before the
   * lines near the end that read inlineSourceMap, sourceMap and target from it.
   */
  private TypeScriptConfigImpl(@NotNull Project project,
                               @NotNull VirtualFile configFile,
                               @NotNull VirtualFile configDirectory,
                               @NotNull JsonObject jsonObject,
                               boolean hasErrors) {
    final JsonProperty compilerOptionsProperty = jsonObject.findProperty("compilerOptions");
    final JsonValue compilerOptionsValue = compilerOptionsProperty == null ? null : compilerOptionsProperty.getValue();
    final Map<String, String> options = getCompilerOptions(compilerOptionsValue);

    final JsonProperty filesProperty = jsonObject.findProperty("files");
    final JsonProperty includeProperty = jsonObject.findProperty("include");
    final JsonProperty excludeProperty = jsonObject.findProperty("exclude");
    myHasExcludeList = excludeProperty != null;
    myHasIncludeList = includeProperty != null;
    myHasFilesList = filesProperty != null;

    myConfigFile = configFile;
    myConfigDirectory = configDirectory;
    myProject = project;
    myOptions = options;

    // filesProperty is captured so its references are resolved only when getFileList is first
    // called.
    myFilesList = NotNullLazyValue.createValue(() -> getFiles(filesProperty));
    myDirectoryBased = filesProperty == null && includeProperty == null;
    String outDir = getStringOption(compilerOptionsValue, "outDir");
    // An explicit exclude replaces the defaults entirely, so "exclude": [] gives no exclusions.
    // Without it, the default patterns are used, plus outDir when that is a string. For example,
    // "outDir": "dist" adds "dist" after the defaults.
    myExcludePatterns = excludeProperty != null ? readValues(excludeProperty.getValue()) : unionDefaultExcludeWithOutDir(outDir);
    myIncludedPatterns = includeProperty != null ? readValues(includeProperty.getValue()) : ContainerUtil.emptyList();
    myRootDirs = getRootDirs(compilerOptionsValue);
    myPaths = getPaths(compilerOptionsValue);
    myBaseUrl = getBaseUrl(compilerOptionsValue);
    // A file named jsconfig.json in any letter case allows JS by default. An explicit allowJs
    // value still overrides this.
    boolean allowJsDefault = myConfigFile.getName().equalsIgnoreCase("jsconfig.json");
    myAllowJs = getBooleanValue(compilerOptionsValue, "allowJs", allowJsDefault);
    myCheckJs = getBooleanValue(compilerOptionsValue, "checkJs", false);
    myStrictNullChecks = getBooleanValue(compilerOptionsValue, "strictNullChecks", false);
    myStrictBindCallApply = getBooleanValue(compilerOptionsValue, "strictBindCallApply", false);
    myStrict = getBooleanValue(compilerOptionsValue, "strict", false);
    mySuppressExcessPropertyChecks = getBooleanValue(compilerOptionsValue, "suppressExcessPropertyErrors", false);
    myNoImplicitAny = getBooleanValue(compilerOptionsValue, "noImplicitAny", false);
    myNoImplicitThis = getBooleanValue(compilerOptionsValue, "noImplicitThis", false);
    myNoLib = getBooleanValue(compilerOptionsValue, "noLib", false);
    myPreserveSymlinks = getBooleanValue(compilerOptionsValue, "preserveSymlinks", false);
    myKeyofStringsOnly = getBooleanValue(compilerOptionsValue, "keyofStringsOnly", false);
    myTypeRoots = getTypeRoots(compilerOptionsValue);
    myTypes = getTypes(compilerOptionsValue);
    myLibs = ContainerUtil.map(getLibs(compilerOptionsValue), TypeScriptConfigUtil::toLibraryName);
    myModuleResolution = getModuleResolution(compilerOptionsValue);
    myModule = getModule(compilerOptionsValue);
    myHasErrors = hasErrors;
    myHasExplicitCompileOnSave = jsonObject.findProperty("compileOnSave") != null;
    // extends is followed only when it is a string literal and its last path segment resolves to a
    // JSON file. Otherwise the parent is null.
    myExtendsPath = resolveExtendsLiteral(getStringOptionLiteral(jsonObject, "extends"));

    // These use the stored option text, so both true and "true" read as true. A missing option
    // gives null, which parseBoolean turns into false.
    myInlineSourceMap = Boolean.parseBoolean(myOptions.get("inlineSourceMap"));
    mySourceMap = Boolean.parseBoolean(myOptions.get("sourceMap"));

    final String optionValue = myOptions.get("target");
    // A missing or empty target falls back to the default target. Any other text goes through
    // parseTarget.
    myLanguageTarget = StringUtil.isEmpty(optionValue) ? DEFAULT_LANGUAGE_TARGET : parseTarget(optionValue);
    myPlugins.addAll(getPluginNames(compilerOptionsValue));
  }

  @NotNull
  private static List<String> getPluginNames(@Nullable JsonValue compilerOptions) {
    if (compilerOptions instanceof JsonObject) {
      JsonProperty pluginsProp = ((JsonObject)compilerOptions).findProperty("plugins");

      if (pluginsProp != null) {

        JsonArray pluginsArray = ObjectUtils.tryCast(pluginsProp.getValue(), JsonArray.class);

        if (pluginsArray != null) {
          return ContainerUtil.mapNotNull(pluginsArray.getValueList(), plugin -> getStringOption(plugin, "name"));
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  private static VirtualFile resolveExtendsLiteral(@Nullable JsonStringLiteral extendsLiteral) {
    if (extendsLiteral == null) return null;

    TypeScriptExtendsConfigReferenceSet referenceSet = new TypeScriptExtendsConfigReferenceSet(extendsLiteral);
    FileReference reference = referenceSet.getLastReference();
    final PsiFileSystemItem result = reference != null ? reference.resolve() : null;
    return result instanceof JsonFile ? result.getVirtualFile() : null;
  }

  @NotNull
  private static Collection<String> unionDefaultExcludeWithOutDir(@Nullable String outDir) {
    if (outDir != null) {
      List<String> result = new ArrayList<>(DEFAULT_EXCLUDE_VALUES);
      result.add(outDir);
      return result;
    }
    else {
      return DEFAULT_EXCLUDE_VALUES;
    }
  }

  /**
   * Falls back to the default when compilerOptions is missing or is not an object.
   */
  private static boolean getBooleanValue(@Nullable JsonValue jsonObject, String name, boolean defaultValue) {
    if (!(jsonObject instanceof JsonObject)) return defaultValue;
    return getBooleanValue(((JsonObject)jsonObject), name, defaultValue);
  }

  /**
   * Parses the raw JSON text of the value, so true gives true, while a quoted "true" or any other
   * text gives false. Only an absent property or a property with no value gives the default.
   */
  private static boolean getBooleanValue(@NotNull JsonObject jsonObject,
                                         String name,
                                         boolean defaultValue) {
    final JsonProperty compileOnSave = jsonObject.findProperty(name);
    final JsonValue compileOnSaveValue = compileOnSave == null ? null : compileOnSave.getValue();
    return compileOnSaveValue == null ? defaultValue : Boolean.valueOf(compileOnSaveValue.getText());
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getRootDirsFiles() {
    return myRootDirFiles.getValue();
  }

  @Override
  @NotNull
  public Collection<String> getExcludePatterns() {
    return myExcludePatterns;
  }

  @Override
  @NotNull
  public Collection<String> getIncludePatterns() {
    return myIncludedPatterns;
  }

  @Override
  @NotNull
  public Collection<VirtualFile> getFileList() {
    return myFilesList.getValue();
  }

  @Override
  public boolean hasFilesList() {
    return myHasFilesList;
  }

  @Override
  public boolean hasIncludesList() {
    return myHasIncludeList;
  }

  @Override
  public boolean isFromFileList(@NotNull VirtualFile file) {
    // Delegates to the include logic supplied by the base class, which decides membership in the
    // files list.
    TypeScriptConfigIncludeBase include = getInclude();
    return include.isFromFilesList(file);
  }

  @Nullable
  @Override
  public String getRawCompilerOption(@NotNull String name) {
    return myOptions.get(name);
  }

  @Override
  public boolean hasExplicitCompileOnSave() {
    return myHasExplicitCompileOnSave;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getDependencies() {
    return ContainerUtil.createMaybeSingletonList(myConfigFile);
  }

  @Override
  public boolean allowJs() {
    return myAllowJs;
  }

  @Override
  public boolean suppressExcessPropertyChecks() {
    return mySuppressExcessPropertyChecks;
  }

  @Override
  public boolean checkJs() {
    return myCheckJs;
  }

  @Override
  public boolean noImplicitAny() {
    // strict turns on this check and the three below it, even when the specific flag is false or
    // absent.
    return myNoImplicitAny || myStrict;
  }

  @Override
  public boolean noImplicitThis() {
    return myNoImplicitThis || myStrict;
  }

  @Override
  public boolean strictNullChecks() {
    return myStrictNullChecks || myStrict;
  }

  @Override
  public boolean strictBindCallApply() {
    return myStrictBindCallApply || myStrict;
  }

  @Override
  public boolean allowSyntheticDefaultImports() {
    // Boolean.valueOf on the stored text gives false when the option is absent and true only for
    // the text true in any letter case.
    return Boolean.valueOf(getRawCompilerOption("allowSyntheticDefaultImports"));
  }

  @Override
  public boolean noLib() {
    return myNoLib;
  }

  @Override
  public boolean preserveSymlinks() {
    return myPreserveSymlinks;
  }

  @Override
  @Nullable
  public String jsxFactory() {
    // The value is returned only when the option key is present. Stored values are never null, so
    // a present key always yields text.
    return hasCompilerOption("jsxFactory") ? getRawCompilerOption("jsxFactory") : null;
  }

  @NotNull
  @Override
  public List<String> getPlugins() {
    return myPlugins;
  }

  @Override
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    // Only pattern-based include logic can answer this question. Any other include kind reports
    // the file as not included.
    TypeScriptConfigIncludeBase include = getInclude();
    if (include instanceof TypeScriptConfigPatternInclude) {
      return ((TypeScriptConfigPatternInclude)include).isIncludedFile(file, checkExclude);
    }
    return false;
  }

  @Nullable
  private static String getBaseUrl(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "baseUrl");
  }

  private static String getModuleResolution(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "moduleResolution");
  }

  private static String getModule(@Nullable JsonValue compilerOptions) {
    return getStringOption(compilerOptions, "module");
  }

  @Nullable
  private static String getStringOption(@Nullable JsonElement options, String name) {
    JsonStringLiteral literal = getStringOptionLiteral(options, name);
    return literal != null ? literal.getValue() : null;
  }

  @Nullable
  private static JsonStringLiteral getStringOptionLiteral(@Nullable JsonElement options, String name) {
    if (!(options instanceof JsonObject)) return null;
    final JsonObject jsonObject = (JsonObject)options;
    final JsonProperty property = jsonObject.findProperty(name);
    if (property == null) {
      return null;
    }
    return ObjectUtils.tryCast(property.getValue(), JsonStringLiteral.class);
  }

  @NotNull
  private static Collection<String> getRootDirs(@Nullable final JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "rootDirs");
  }

  @NotNull
  private static Collection<String> getTypes(@Nullable final JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "types");
  }

  @NotNull
  private static Collection<String> getLibs(@Nullable final JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "lib");
  }

  @NotNull
  private static Collection<String> getTypeRoots(@Nullable final JsonValue compilerOptions) {
    return getPropertyList(compilerOptions, "typeRoots");
  }

  @NotNull
  private static Collection<String> getPropertyList(@Nullable final JsonValue compilerOptions, String name) {
    if (!(compilerOptions instanceof JsonObject)) return ContainerUtil.emptyList();
    final JsonObject jsonObject = (JsonObject)compilerOptions;

    final JsonProperty property = jsonObject.findProperty(name);
    if (property == null) {
      return ContainerUtil.emptyList();
    }

    final JsonValue propertyValue = property.getValue();
    return readValues(propertyValue);
  }

  @NotNull
  private static Collection<String> readValues(JsonValue propertyValue) {
    if (!(propertyValue instanceof JsonArray)) return ContainerUtil.emptyList();
    final JsonArray jsonArray = (JsonArray)propertyValue;

    final Collection<String> resultList = new ArrayList<>();

    for (JsonValue element : jsonArray.getValueList()) {
      if (element instanceof JsonStringLiteral) {
        resultList.add(((JsonStringLiteral)element).getValue());
      }
    }

    return resultList;
  }

  /**
   * Creates one substitution per property of the paths object, in declaration order. A single
   * string value becomes a one-item mapping list. Non-string array items are skipped. Any other
   * value still creates an entry, but with no mappings.
   */
  private static Collection<JSModulePathSubstitution> getPaths(@Nullable final JsonValue compilerOptions) {
    if (!(compilerOptions instanceof JsonObject)) return ContainerUtil.emptyList();
    final JsonObject jsonObject = (JsonObject)compilerOptions;

    final JsonProperty property = jsonObject.findProperty("paths");
    if (property == null) return ContainerUtil.emptyList();

    final JsonValue propertyValue = property.getValue();
    if (!(propertyValue instanceof JsonObject)) {
      return ContainerUtil.emptyList();
    }

    final JsonObject paths = ((JsonObject)propertyValue);
    final Collection<JSModulePathSubstitution> result = new ArrayList<>();

    List<JsonProperty> properties = paths.getPropertyList();
    for (JsonProperty jsonProperty : properties) {
      final String name = jsonProperty.getName();
      final JsonValue value = jsonProperty.getValue();
      Collection<String> substitutions = new ArrayList<>();
      if (value instanceof JsonStringLiteral) {
        substitutions.add(((JsonStringLiteral)value).getValue());
      }
      else if (value instanceof JsonArray) {
        for (JsonValue arrayElement : ((JsonArray)value).getValueList()) {
          if (arrayElement instanceof JsonStringLiteral) {
            substitutions.add(((JsonStringLiteral)arrayElement).getValue());
          }
        }
      }

      // compilerOptions cannot be null here because the instanceof check above passed. A smart
      // pointer is used so the substitution can reach its JSON property later even if the PSI tree
      // is rebuilt.
      final SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(compilerOptions.getProject());
      final SmartPsiElementPointer pointer = smartPointerManager.createSmartPsiElementPointer(jsonProperty);

      result.add(new TypeScriptConfigPathSubstitution(substitutions, name, pointer));
    }

    return result;
  }

  @Override
  public boolean isDirectoryBased() {
    return myDirectoryBased;
  }

  @NotNull
  @Override
  public VirtualFile getConfigFile() {
    return myConfigFile;
  }

  @NotNull
  @Override
  public VirtualFile getConfigDirectory() {
    return myConfigDirectory;
  }

  @Override
  public boolean hasErrors() {
    return myHasErrors;
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> getPaths() {
    return myPaths;
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> getRootDirs() {
    return myRootDirPsiElements.getValue();
  }

  @NotNull
  @Override
  public LanguageTarget getLanguageTarget() {
    return myLanguageTarget;
  }

  @Override
  @NotNull
  public Collection<String> getLibNames() {
    return myLibs;
  }

  @Nullable
  @Override
  public VirtualFile getBaseUrl() {
    return myBaseUrlFile.getValue();
  }

  @Nullable
  @Override
  public String getOutDirectory() {
    // Returns null when outDir is absent. Otherwise the raw path is handed to TypeScriptConfigUtil
    // together with the config directory.
    final VirtualFile baseDirectory = getConfigDirectory();
    final String directoryPath = getRawCompilerOption("outDir");
    return directoryPath != null ? TypeScriptConfigUtil.getOutDirectory(baseDirectory, directoryPath) : null;
  }

  @Override
  public String toString() {
    return "TypeScriptConfigImpl{" +
           "myConfigFile=" + myConfigFile +
           ", myOptions=" + myOptions +
           ", myConfigDirectory=" + myConfigDirectory +
           ", myFilesList=" + myFilesList +
           '}';
  }

  /**
   * Matching ignores letter case and surrounding whitespace. For example, " ES2015 " and "es6"
   * both give ES6, and "ES2017" gives a new target named "es2017.full" with 3 as its second
   * argument. Text not starting with "es", such as "latest", gives the default. The value must not
   * be null, because it is trimmed first.
   */
  public static LanguageTarget parseTarget(String value) {
    String lowerCase = StringUtil.toLowerCase(value.trim());
    switch (lowerCase) {
      case "es3":
        return LanguageTarget.ES3;
      case "es5":
        return LanguageTarget.ES5;
      case "es6":
      case "es2015":
        return LanguageTarget.ES6;
      case "esnext":
        return LanguageTarget.NEXT;
    }
    if (lowerCase.startsWith("es")) {
      return new LanguageTarget(lowerCase + ".full", 3);
    }
    return DEFAULT_LANGUAGE_TARGET;
  }

  @Override
  public boolean isInlineSourceMap() {
    return myInlineSourceMap;
  }

  @Override
  public boolean isSourceMap() {
    return mySourceMap;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getTypeRoots() {
    return myTypeRootFiles.getValue();
  }

  @NotNull
  @Override
  public ModuleResolution getResolution() {
    // The comparison is case-sensitive, so "node" gives NODE while "Node" falls through to
    // UNKNOWN, the same as a missing value.
    if (StringUtil.isEmpty(myModuleResolution)) return ModuleResolution.UNKNOWN;
    if ("node".equals(myModuleResolution)) return ModuleResolution.NODE;
    if ("classic".equals(myModuleResolution)) return ModuleResolution.CLASSIC;
    return ModuleResolution.UNKNOWN;
  }

  @NotNull
  @Override
  public ModuleTarget getModule() {
    // A missing module option counts as CommonJS. Otherwise only "commonjs", in any letter case,
    // gives COMMON_JS, and every other value gives OTHER.
    if (myModule == null) {
      return ModuleTarget.COMMON_JS;
    }
    return StringUtil.equalsIgnoreCase("commonjs", myModule) ? ModuleTarget.COMMON_JS : ModuleTarget.OTHER;
  }

  @NotNull
  @Override
  public Collection<String> getTypes() {
    return myTypes;
  }

  @Override
  public boolean hasCompilerOption(@NotNull String name) {
    return myOptions.containsKey(name);
  }

  @Nullable
  @Override
  public final VirtualFile getRootDirFile() {
    return myRootDirValue.getValue();
  }

  @Nullable
  private String getRootDir() {
    return getRawCompilerOption("rootDir");
  }

  @Override
  public boolean keyofStringsOnly() {
    return myKeyofStringsOnly;
  }

  @NotNull
  @Override
  protected Project getProject() {
    return myProject;
  }

  /**
   * One entry of compilerOptions.paths: the key is the pattern and the values are the mappings.
   * Equality and hashCode use only the pattern and mappings and ignore the pointer, so equal
   * entries from reparsed PSI still compare equal.
   */
  private static class TypeScriptConfigPathSubstitution
    implements JSModulePathSubstitution {
    @NotNull private final Collection<String> mySubstitutions;
    private final String myName;
    private final SmartPsiElementPointer myPointer;

    TypeScriptConfigPathSubstitution(@NotNull Collection<String> substitutions, @NotNull String name, @NotNull SmartPsiElementPointer pointer) {
      mySubstitutions = substitutions;
      myName = name;
      myPointer = pointer;
    }

    @NotNull
    @Override
    public Collection<String> getMappings() {
      return mySubstitutions;
    }

    @NotNull
    @Override
    public String getPattern() {
      return myName;
    }

    @Override
    public boolean canStartWith() {
      // Patterns from this config always report false here, whatever their text.
      return false;
    }

    @Override
    public PsiElement getElement() {
      // Returns null once the smart pointer can no longer find the original property, for example
      // after it is removed from the file.
      return myPointer.getElement();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TypeScriptConfigPathSubstitution that = (TypeScriptConfigPathSubstitution)o;

      if (!mySubstitutions.equals(that.mySubstitutions)) return false;
      if (!myName.equals(that.myName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = mySubstitutions.hashCode();
      result = 31 * result + myName.hashCode();
      return result;
    }
  }
}
