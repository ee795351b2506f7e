/*
 * Finds the TypeScript or JavaScript config that governs a source file, appends entries to a
 * config's "files" or "include" array by editing its JSON PSI, and turns tsconfig glob specs into
 * one regular expression. Config lookups go through the project's TypeScriptConfigService; lookups
 * per PsiFile are cached on that file under CACHE_KEY, with computeConfigResult doing the work and
 * any PSI modification clearing the result. Array edits need write access, and the lookups by
 * VirtualFile assert read access. Glob conversion normalizes each spec against a base path, splits
 * it into path components, and joins the escaped components of all specs into one anchored
 * alternation.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil {

  /**
   * Path component that getRegularExpressionForGlobPattern treats as the recursive directory
   * wildcard.
   */
  public static final String TWO_ASTERISK = "**";

  /**
   * The cached config is stored as user data on each PsiFile; the file itself is passed as the
   * provider's parameter.
   */
  private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY = Key.create("TypeScript.PsiFile.To.Config");
  private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_JS_TS_CONFIG_PROVIDER =
    psiFile -> computeConfigResult(psiFile);

  /**
   * Gives the config path in platform-specific form only when the config file is not named
   * tsconfig.json (case ignored); otherwise, or when no config is found, null.
   */
  public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull VirtualFile el) {
    TypeScriptConfig config = getConfigForFile(project, el);
    return isNonStandardName(config) ? FileUtil.toSystemDependentName(config.getConfigFile().getPath()) : null;
  }

  @Nullable
  public static TypeScriptConfig getPreferableOrParentConfig(@NotNull PsiFile containingFile) {
    // Uses the cached config first, which never yields a JS config here; if there is none, falls
    // back to the known config in the nearest ancestor directory, taking the first one when that
    // directory holds several, and parses it through the service.
    Project project = containingFile.getProject();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig configForFile = getConfigForPsiFile(containingFile);
    if (configForFile == null) {
      Collection<VirtualFile> allConfigs = service.getConfigFiles();
      if (!allConfigs.isEmpty()) {
        VirtualFile parentConfig = getNearestParentConfigFile(containingFile.getVirtualFile(), allConfigs);
        configForFile = service.parseConfigFile(parentConfig);
      }
    }
    return configForFile;
  }

  /**
   * Lowercases the name and maps the aliases es6 and es7 to es2015 and es2016, so "ES6" gives
   * "es2015" and "DOM" gives "dom".
   */
  public static String toLibraryName(@NotNull String rawName) {
    rawName = StringUtil.toLowerCase(rawName);

    if (rawName.equals("es6")) {
      return "es2015";
    }
    else if (rawName.equals("es7")) {
      return "es2016";
    }

    return rawName;
  }

  /**
   * False when the service knows no config files; true as soon as one is not named tsconfig.json,
   * ignoring case.
   */
  public static boolean hasConfigsWithNonStandardName(@NotNull Project project) {
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getConfigFiles().stream().anyMatch(configFile -> !configFile.getName().equalsIgnoreCase("tsconfig.json"));
  }

  public static boolean isNonStandardName(@Nullable TypeScriptConfig config) {
    // A missing config counts as standard, so callers get false rather than an exception.
    if (config == null) {
      return false;
    }
    return isNonStandardName(config.getConfigFile());
  }

  public static boolean isNonStandardName(@NotNull VirtualFile configFile) {
    return !configFile.getName().equalsIgnoreCase("tsconfig.json");
  }

  @Nullable
  private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "files");
  }

  @Nullable
  private static JsonProperty getIncludeProperty(Project project, TypeScriptConfig config) {
    PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
    return getProperty(file, "include");
  }

  @Nullable
  private static JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName) {
    // Only the top-level JSON object is searched, so nested properties with the same name are
    // never found.
    if (file == null) return null;
    JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
    if (jsonObject == null) return null;
    return jsonObject.findProperty(propertyName);
  }

  public static boolean addVirtualFileToConfigFiles(Project project, VirtualFile file, TypeScriptConfig config) {
    // Must run in a write action, and only for file-based configs. The path is appended to "files"
    // if present, otherwise to "include". False is returned when neither exists, the value is
    // missing, no relative path exists, or the edit yields nothing.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    assert !config.isDirectoryBased();
    JsonProperty property = getFilesProperty(project, config);
    if (property == null) {
      property = getIncludeProperty(project, config);
      if (property == null) {
        return false;
      }
    }
    // The property value is cast to JsonArray, so the chosen property must hold an array.
    JsonArray value = (JsonArray)property.getValue();
    if (value == null) {
      return false;
    }

    String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');
    if (path == null) return false;

    PsiElement result = addValueToJsonArray(project, value, path);
    if (result == null) return false;

    return true;
  }

  @Nullable
  public static PsiElement addValueToJsonArray(@NotNull Project project, @NotNull JsonArray value, @NotNull String toAdd) {
    // Edits the array as text and does not build PSI nodes: the quoted string goes in before the
    // last ']', with a leading comma unless the array is empty. The text is reparsed and replaces
    // the old array, and the new element is returned. Example: ["a"] plus b gives ["a","b"], and
    // [] plus b gives ["b"]. toAdd is placed between the quotes as given.
    List<JsonValue> list = value.getValueList();
    String text = value.getText();
    StringBuilder builder = new StringBuilder(text);
    int i = text.lastIndexOf("]");
    String insertedText = (list.isEmpty() ? "" : ",") + "\"" + toAdd + "\"";
    builder.insert(i, insertedText);


    return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
  }

  @NotNull
  private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue) {
    // Parses the text as a JSON value by making it the value of a throwaway property, then takes
    // that value back out.
    String tempName = "tempName";
    JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);
    return ObjectUtils.assertNotNull(property.getValue());
  }

  @NotNull
  public static JsonProperty createJsonProperty(@NotNull Project project,
                                                @NotNull String propertyName,
                                                @NotNull String propertyValue,
                                                boolean withComma) {
    // Builds text such as { "files":[] } for name files and value [], with a comma after the value
    // when withComma is set, and parses it as a JSON file.
    String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);
    return ObjectUtils.assertNotNull(getProperty(psiFile, propertyName));
  }

  public static boolean strictNullChecks(@Nullable PsiElement context) {
    // False for a null, invalid or non-TypeScript element, and false when only a JS config or no
    // config applies.
    if (context == null || !context.isValid() || !DialectDetector.isTypeScript(context)) return false;
    TypeScriptConfig file = getConfigForPsiFile(context.getContainingFile());
    return file != null && file.strictNullChecks();
  }


  public static String getOutDirectory(VirtualFile baseFile, String relativeOrAbsolutePath) {
    // An empty path gives null, and an absolute path is returned unchanged. A relative path is
    // canonicalized, split into segments and resolved from baseFile, so the result is the
    // canonical path of an existing file or null when nothing exists there.
    if (StringUtil.isEmpty(relativeOrAbsolutePath)) return null;

    if (FileUtil.isAbsolute(relativeOrAbsolutePath)) return relativeOrAbsolutePath;

    VirtualFile file = VfsUtil.findRelativeFile(baseFile, ArrayUtilRt.toStringArray(
      FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));

    return file == null ? null : file.getCanonicalPath();
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file) {
    return getConfigForPsiFile(file, false);
  }

  @Nullable
  public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file, boolean includeJSConfig) {
    // In dumb mode no lookup is made and null is returned.
    if (file == null || DumbService.isDumb(file.getProject())) return null;

    TypeScriptConfig config = CachedValuesManager.getManager(file.getProject())
      .getParameterizedCachedValue(file, CACHE_KEY, CACHED_JS_TS_CONFIG_PROVIDER, false, file);

    // JS configs are hidden unless the caller asks for them, so the one-argument overload only
    // ever returns TypeScript configs.
    if (!includeJSConfig && config != null && config.isJSConfig()) {
      return null;
    }

    return config;
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    // Not cached: each call asks the service directly.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project == null) return null;
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    return service.getPreferableConfig(file);
  }

  public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // A config file that does not parse gives false.
    final TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
    return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
  }

  @Deprecated
  @Nullable
  public static VirtualFile getNearestParentConfig(@Nullable VirtualFile file) {
    if (file == null) return null;
    // Starts at the file's directory, or at the file itself when it is a directory, and walks up
    // to the first directory that holds a tsconfig.json; the walk stops at an invalid directory.
    VirtualFile toSearch = file.isDirectory() ? file : file.getParent();
    while (toSearch != null && toSearch.isValid()) {
      VirtualFile child = toSearch.findChild("tsconfig.json");
      if (child != null) {
        return child;
      }
      toSearch = toSearch.getParent();
    }
    return null;
  }

  @Nullable
  public static VirtualFile getNearestParentConfigFile(@Nullable VirtualFile file, @NotNull Collection<? extends VirtualFile> configs) {
    return ContainerUtil.getFirstItem(getNearestParentConfigFiles(file, configs));
  }

  @NotNull
  public static Collection<? extends VirtualFile> getNearestParentConfigFiles(@Nullable VirtualFile file,
                                                                             @NotNull Collection<? extends VirtualFile> configs) {
    // With zero or one configs the collection is returned unchanged, even if that config is not in
    // an ancestor directory. Otherwise each ancestor, from the file's parent upward, collects all
    // configs located directly in it, and the first non-empty level wins. Example: for /p/src/a.ts
    // with /p/tsconfig.json and /p/src/tsconfig.app.json, only the second is returned. If no
    // ancestor holds a config, the result is empty.
    if (file == null) return Collections.emptyList();
    if (configs.size() <= 1) return configs;
    VirtualFile toSearch = file.getParent();
    Collection<VirtualFile> result = null;
    while (toSearch != null) {
      for (VirtualFile config : configs) {
        if (config.getParent().equals(toSearch)) {
          if (result == null) result = ContainerUtil.newSmartList();
          result.add(config);
        }
      }
      if (result != null) {
        return result;
      }
      toSearch = toSearch.getParent();
    }

    return ContainerUtil.emptyList();
  }

  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull VirtualFile baseDirectory,
                                                          @NotNull WildCardType usage) {
    return getRegularExpressionForGlobPattern(specs, baseDirectory.getPath(), usage);
  }

  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull String canonicalBaseUrl,
                                                          @NotNull WildCardType usage) {
    // Null specs, empty specs, or specs that are all skipped give null rather than a pattern.
    if (ContainerUtil.isEmpty(specs)) return null;

    StringBuilder pattern = new StringBuilder();
    boolean hasWrittenSubPattern = false;

    nextSpec:
    for (String spec : specs) {
      if (StringUtil.isEmpty(spec)) continue;
      StringBuilder subPattern = new StringBuilder();
      boolean hasRecursiveDirectoryWildcard = false;
      boolean hasWrittenComponent = false;
      List<String> components = getNormalizedPathComponents(FileUtil.toSystemIndependentName(spec), canonicalBaseUrl);

      String lastUsage = components.get(components.size() - 1);
      if (usage != WildCardType.EXCLUDE && !StringUtil.isEmpty(lastUsage)) {
        if (TWO_ASTERISK.equals(lastUsage)) {
          // a spec ending with "**" is skipped when matching files or directories
          continue;
        }

        if (!lastUsage.contains(".") && !lastUsage.contains("*")) {
          // If there's no "." or "*" in the last path segment (just a name,
          // no wildcard pattern), interpret it as a directory.
          components = new ArrayList<>(components);
          components.add(TWO_ASTERISK);
          components.add("*");
        }
      }

      // In DIRECTORIES mode every plain component opens a group that is closed as optional at the
      // end, so ancestors of a match also match. Components a and b give (a(\/b)?)?.
      int optionalCount = 0;
      for (String component : components) {
        if (TWO_ASTERISK.equals(component)) {
          if (hasRecursiveDirectoryWildcard) {
            // a second "**" in one spec drops the whole spec
            continue nextSpec;
          }
          // "**" matches any number of nested directories
          subPattern.append("(\\/.+?)?");
          hasRecursiveDirectoryWildcard = true;
          hasWrittenComponent = true;
        }
        else {
          if (usage == WildCardType.DIRECTORIES) {
            subPattern.append('(');
            optionalCount++;
          }

          if (hasWrittenComponent) {
            subPattern.append("\\/");
          }

          // Trace for normalized path /p/src in FILES mode: the components "", p, src, ** and *
          // give \/p\/src(\/.+?)?\/[^\/]*, and the final result is ^((\/p\/src(\/.+?)?\/[^\/]*))$.
          subPattern.append(escapeSymbols(component));
          hasWrittenComponent = true;
        }
      }

      while (optionalCount > 0) {
        subPattern.append(")?");
        optionalCount--;
      }

      // Each spec becomes its own parenthesized alternative, separated by '|'.
      if (hasWrittenSubPattern) {
        pattern.append("|");
      }

      pattern.append("(").append(subPattern).append(")");
      hasWrittenSubPattern = true;
    }

    if (StringUtil.isEmpty(pattern)) return null;

    // EXCLUDE patterns may be followed by '/', so excluding a directory also excludes everything
    // below it; the other modes must match the whole path.
    return "^(" + pattern + (usage == WildCardType.EXCLUDE ? ")($|\\/)" : ")$");
  }

  private static String escapeSymbols(String component) {
    // Regex escaping turns * and ? into \* and \?, and these are then widened: * matches any run
    // within one path segment, and ? matches one character that is not '/'. Example: *.ts gives
    // [^\/]*\.ts.
    String escapedString = StringUtil.escapeToRegexp(component);
    escapedString = escapedString.replace("\\*", "[^\\/]*");
    escapedString = escapedString.replace("\\?", "[^\\/]");
    return escapedString;
  }

  private static List<String> getNormalizedPathComponents(@NotNull String spec, @NotNull String baseUrl) {
    // With an empty base URL the path is simply split on '/'. Otherwise the root comes first with
    // its trailing '/' trimmed, so "/" becomes "" and "C:/" becomes "C:", followed by the
    // remaining segments.
    String stringPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, spec);

    if (baseUrl.isEmpty()) return StringUtil.split(stringPath, "/");

    int rootLength = getRootLength(stringPath);
    String root = stringPath.substring(0, rootLength);
    List<String> result = ContainerUtil.newArrayList(StringUtil.trimEnd(root, '/'));
    result.addAll(StringUtil.split(stringPath.substring(rootLength), "/"));
    return result;
  }

  public static boolean isRootDiskPath(@NotNull String stringPath) {
    return FileUtil.isAbsolute(stringPath);
  }

  /**
   * @param absoluteNormalizedPath path, normalized by {@link JSPathMappingsUtil#getStringPathRelativeBaseUrlOrSelfIfAbsolute(String, String)}
   */
  private static int getRootLength(@NotNull String absoluteNormalizedPath) {
    if (StringUtil.isEmpty(absoluteNormalizedPath)) return 0;
    if (absoluteNormalizedPath.charAt(0) == '/') {
      // A single leading slash is a POSIX root, so "/x" gives length 1.
      if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) != '/') return 1; // POSIX
      // A double leading slash takes the root through the second '/' after the server name. For
      // "//srv/share/a", p1 is 5 and p2 is 11, so the root is "//srv/share/" with length 12.
      int p1 = absoluteNormalizedPath.length() > 2 ? absoluteNormalizedPath.indexOf("/", 2) : -1; // Windows
      if (p1 < 0) return 2;
      int p2 = absoluteNormalizedPath.length() > p1 + 1 ? absoluteNormalizedPath.indexOf("/", p1 + 1) : -1;
      if (p2 < 0) return p1 + 1;
      return p2 + 1;
    }
    // A drive letter gives "C:/" (length 3), or "C:" (length 2) when no slash follows.
    if (absoluteNormalizedPath.length() > 1 && absoluteNormalizedPath.charAt(1) == ':') {
      if (absoluteNormalizedPath.charAt(2) == '/') return 3;
      return 2;
    }
    if (absoluteNormalizedPath.lastIndexOf("file:///", 0) == 0) {
      return "file:///".length();
    }
    int idx = absoluteNormalizedPath.indexOf("://");
    if (idx != -1) {
      return idx + "://".length();
    }
    return 0;
  }

  public static boolean allowJS(@Nullable PsiFile file) {
    // When no TypeScript config applies, JavaScript is not allowed.
    TypeScriptConfig config = getConfigForPsiFile(file);
    if (config == null) {
      return false;
    }
    return config.allowJs();
  }

  /**
   * Chooses the anchoring of the glob regex: EXCLUDE also matches paths below a match, DIRECTORIES
   * also matches ancestors, and FILES requires a full match.
   */
  public enum WildCardType {
    EXCLUDE,
    DIRECTORIES,
    FILES
  }

  private static CachedValueProvider.Result computeConfigResult(PsiFile psiFile) {
    // Uses the original file's VirtualFile, so a non-physical copy resolves like its original; a
    // file with no VirtualFile caches null.
    VirtualFile file = psiFile.getOriginalFile().getVirtualFile();
    Project project = psiFile.getProject();
    if (file == null) {
      return CachedValueProvider.Result.create(null, PsiModificationTracker.MODIFICATION_COUNT);
    }

    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    TypeScriptConfig config;
    // Plain JavaScript files get the preferred JS config, while TypeScript and non-JS files get
    // the preferred TypeScript config. Both results depend on the PSI modification count, so any
    // PSI change triggers a fresh lookup.
    if (psiFile instanceof JSFile && !DialectDetector.isTypeScript(psiFile)) {
      config = service.getPreferableJSConfig(file);
    }
    else {
      config = service.getPreferableConfig(file);
    }
    return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
  }
}
