/*
 * Holds the helpers behind Jest run configurations. readXml and writeXml store JestRunSettings as
 * XML fields under shared tag names, and the scope kind decides whether test-file and test-name
 * fields are written and read. PKG_INFO_MAP links known runner packages to their entry script,
 * which getJestMainJsFile uses to pick the script to launch and isReactScriptsFamilyPackage uses
 * to classify a package. Other helpers check a configuration before it runs, spot Jest config
 * files by name, and build anchored regexps for test paths. One helper adds a process listener
 * that emits a delayed newline after Jest's watch-mode prompt.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestUtil {
  private static final Logger LOG = Logger.getInstance(JestUtil.class);

  public static final String JEST_PACKAGE_NAME = "jest";
  public static final String VUE_CLI_SERVICE = "@vue/cli-service";
  public static final String ANGULAR_CLI = "@angular/cli";
  private static final String JEST_CLI_PACKAGE_NAME = "jest-cli";
  /**
   * Maps a package name to its entry script (relative to the package directory) and to whether it
   * belongs to the react-scripts family; the linked map keeps insertion order, so the key set
   * below keeps it too.
   */
  private static final Map<String, JestPkgInfo> PKG_INFO_MAP = ContainerUtil.newLinkedHashMap(
    Pair.create(ANGULAR_CLI, new JestPkgInfo("bin/ng", false)),
    Pair.create(VUE_CLI_SERVICE, new JestPkgInfo("bin/vue-cli-service.js", false)),
    Pair.create("react-scripts-ts", new JestPkgInfo("scripts/test.js", true)),
    Pair.create("react-super-scripts", new JestPkgInfo("scripts/test.js", true)),
    Pair.create("react-awesome-scripts", new JestPkgInfo("scripts/test.js", true)),
    Pair.create("custom-react-scripts", new JestPkgInfo("scripts/test.js", true)),
    Pair.create("react-scripts", new JestPkgInfo("scripts/test.js", true)),
    Pair.create(JEST_PACKAGE_NAME, new JestPkgInfo("bin/jest.js", false)),
    Pair.create(JEST_CLI_PACKAGE_NAME, new JestPkgInfo("bin/jest.js", false))
  );
  public static final NodePackageDescriptor PKG_DESCRIPTOR =
    new NodePackageDescriptor(
      ContainerUtil.filter(PKG_INFO_MAP.keySet(), name -> !ANGULAR_CLI.equals(name)),
      ContainerUtil.newHashMap(Pair.create(VUE_CLI_SERVICE, "@vue/cli-plugin-unit-jest")),
      "path to jest, react-scripts (or their alternative) package directory") {

      @Override
      @NotNull
      public List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                             @Nullable VirtualFile contextFileOrDirectory,
                                             boolean directDependenciesInsideProject) {
        // Lists @angular/cli installations through a descriptor built for that one name only.
        List<NodePackage> packages = new NodePackageDescriptor(ANGULAR_CLI).listAvailable(project, interpreter, contextFileOrDirectory,
                                                                                          directDependenciesInsideProject, true);
        List<NodePackage> result = new ArrayList<>();

        for (NodePackage pkg : packages) {
          String path = pkg.getSystemIndependentPath();
          // Swaps the trailing @angular/cli for the sibling builder directory, e.g.
          // /p/node_modules/@angular/cli becomes /p/node_modules/@angular-builders/jest; the
          // Angular package is offered only when that directory exists.
          path = StringUtil.trimEnd(path, ANGULAR_CLI) + "@angular-builders/jest";
          if (LocalFileSystem.getInstance().findFileByPath(path) != null) result.add(pkg);
        }
        // Angular entries come first, followed by the packages found for the descriptor's own
        // names.
        result.addAll(super.listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject));
        return result;
      }
    };

  /**
   * Location URLs with this prefix carry a dotted test path; see getTestLocationPath.
   */
  private static final String TEST_PROTOCOL_PREFIX = "test://";

  /**
   * readXml and writeXml share these field names, so renaming one makes configurations saved
   * earlier lose that field.
   */
  private static final String TAG__CONFIG_FILE = "config-file";
  private static final String TAG__NODE_INTERPRETER = "node-interpreter";
  private static final String TAG__NODE_OPTIONS = "node-options";
  private static final String TAG__JEST_PACKAGE = "jest-package";
  /**
   * Project-level property key, not an XML tag; it holds the project's default Jest package path.
   */
  private static final String KEY__JEST_PACKAGE_DIR = "nodejs.jest.jest_package";
  private static final String TAG__WORKING_DIR = "working-dir";
  private static final String TAG__JEST_OPTIONS = "jest-options";
  private static final String TAG__SCOPE_KIND = "scope-kind";
  private static final String TAG__TEST_FILE = "test-file";
  private static final String TAG__TEST_NAMES = "test-names";
  private static final String TAG__TEST_NAME = "test-name";

  static final String DEFAULT_CONFIG_FILE_NAME = "jest.config.js";
  public static final String CONFIG_PREFIX = "jest.config";
  /**
   * Suffixes accepted by the second branch of isJestConfigFile.
   */
  private static final String[] EXTENSIONS = new String[]{".js", ".json"};

  private JestUtil() {
  }

  @NotNull
  public static JestRunSettings readXml(@NotNull Element element) {
    JestRunSettings.Builder builder = JestRunSettings.builder();

    // readValue turns a missing field into "", so the builder gets empty strings rather than null
    // for absent paths and options.
    builder.setConfigFilePath(readValue(element, TAG__CONFIG_FILE));
    String interpreterRefName = JDOMExternalizerUtil.readCustomField(element, TAG__NODE_INTERPRETER);
    builder.setInterpreterRef(NodeJsInterpreterRef.create(interpreterRefName));
    builder.setNodeOptions(readValue(element, TAG__NODE_OPTIONS));
    String pkg = JDOMExternalizerUtil.readCustomField(element, TAG__JEST_PACKAGE);
    // A Jest package is set only when the field was stored, which matches writeXml skipping it
    // when the settings have none.
    if (pkg != null) {
      builder.setJestPackage(new NodePackage(pkg));
    }
    builder.setWorkingDir(readValue(element, TAG__WORKING_DIR));
    builder.setJestOptions(readValue(element, TAG__JEST_OPTIONS));
    builder.setEnvData(EnvironmentVariablesData.readExternal(element));
    JestScopeKind scopeKind = readScopeKind(element);
    builder.setScopeKind(scopeKind);
    // These scope checks mirror writeXml: the test file is read for file, suite and test scopes,
    // and test names only for suite and test scopes.
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      builder.setTestFilePath(readValue(element, TAG__TEST_FILE));
    }
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      builder.setTestNames(readTestNames(element));
    }
    return builder.build();
  }

  @NotNull
  private static JestScopeKind readScopeKind(@NotNull Element element) {
    // readValue never returns null here, so an absent tag reaches valueOf as "" and throws
    // IllegalArgumentException, which the catch maps to ALL.
    String scopeKindStr = readValue(element, TAG__SCOPE_KIND);
    try {
      return JestScopeKind.valueOf(scopeKindStr);
    }
    catch (Exception e) {
      return JestScopeKind.ALL; // empty or unknown value
    }
  }

  @NotNull
  private static String readValue(@NotNull Element element, @NotNull String key) {
    return StringUtil.notNullize(JDOMExternalizerUtil.readCustomField(element, key));
  }

  @NotNull
  private static List<String> readTestNames(@NotNull Element parent) {
    // An absent test-names element yields an empty list; writeXml always writes the element for
    // suite and test scopes, even with no names.
    Element testNamesElement = parent.getChild(TAG__TEST_NAMES);
    if (testNamesElement == null) return Collections.emptyList();
    return JDOMExternalizerUtil.getChildrenValueAttributes(testNamesElement, TAG__TEST_NAME);
  }

  private static void writeValue(@NotNull Element element, @NotNull String tagName, @Nullable String value) {
    // Null values are skipped, so the field is absent from the XML and readValue later yields ""
    // for it.
    if (value != null) {
      JDOMExternalizerUtil.writeCustomField(element, tagName, value);
    }
  }

  public static void writeXml(@NotNull Element element, @NotNull JestRunSettings settings) {
    // The config file is written only when not blank, with separators turned to forward slashes so
    // the stored path does not depend on the platform.
    if (!StringUtil.isEmptyOrSpaces(settings.getConfigFileSystemDependentPath())) {
      writeValue(element, TAG__CONFIG_FILE, FileUtil.toSystemIndependentName(settings.getConfigFileSystemDependentPath()));
    }
    writeValue(element, TAG__NODE_INTERPRETER, settings.getInterpreterRef().getReferenceName());
    writeValue(element, TAG__NODE_OPTIONS, settings.getNodeOptions());
    if (settings.getJestPackage() != null) {
      writeValue(element, TAG__JEST_PACKAGE, settings.getJestPackage().getSystemIndependentPath());
    }

    // The working directory is written on every save, unlike the config file and Jest options,
    // which are written only when set.
    writeValue(element, TAG__WORKING_DIR, FileUtil.toSystemIndependentName(settings.getWorkingDirSystemDependentPath()));
    if (StringUtil.isNotEmpty(settings.getJestOptions())) {
      writeValue(element, TAG__JEST_OPTIONS, settings.getJestOptions());
    }
    settings.getEnvData().writeExternal(element);

    JestScopeKind scopeKind = settings.getScopeKind();
    // Stores the enum constant's name so that readScopeKind can restore it with valueOf.
    writeValue(element, TAG__SCOPE_KIND, scopeKind.name());
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      writeValue(element, TAG__TEST_FILE, FileUtil.toSystemIndependentName(settings.getTestFileSystemDependentPath()));
    }
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      // The element is added even when there are no names, so readTestNames finds it and returns
      // an empty list.
      Element testNamesElement = new Element(TAG__TEST_NAMES);
      if (!settings.getTestNames().isEmpty()) {
        JDOMExternalizerUtil.addChildrenWithValueAttribute(testNamesElement, TAG__TEST_NAME, settings.getTestNames());
      }
      element.addContent(testNamesElement);
    }
  }

  @NotNull
  public static List<VirtualFile> listPossibleConfigFilesInProject(@NotNull Project project) {
    // Searches project content minus library roots; the name check and isProbableLibraryFile then
    // filter out files that are not Jest configs.
    GlobalSearchScope contentScope = ProjectScope.getContentScope(project);
    GlobalSearchScope scope = contentScope.intersectWith(GlobalSearchScope.notScope(ProjectScope.getLibrariesScope(project)));

    List<VirtualFile> result = new ArrayList<>();
    // JSON files are searched too, because the second branch of isJestConfigFile accepts names
    // such as jest.config.json.
    for (FileType type : new FileType[]{JsonFileType.INSTANCE, JavaScriptFileType.INSTANCE}) {
      Collection<VirtualFile> files = FileTypeIndex.getFiles(type, scope);
      for (VirtualFile file : files) {
        if (file != null && file.isValid() && !file.isDirectory()) {
          if (isJestConfigFile(file.getNameSequence()) && !JSLibraryUtil.isProbableLibraryFile(file)) {
            result.add(file);
          }
        }
      }
    }
    return result;
  }

  /**
   * The first branch accepts jest<sep>…<sep>config.js with a separator from ".-_": for
   * "jest-e2e.config.js" the character at index 4 is '-' and the one at 18-9-1=8 is '.'. A prefix
   * and suffix this long never overlap, so both charAt indexes stay in range. The second branch
   * accepts "jest.config" alone, or "jest.config." followed by a name ending in .js or .json that
   * does not end in .test.js. So "jest.config.base.json" matches, while "jest.configs.js" and
   * "jest.config.test.js" do not.
   */
  public static boolean isJestConfigFile(@NotNull final CharSequence sequence) {
    final String prefix = "jest";
    final String postfix = "config.js";
    final String separatorChars = ".-_";
    if (StringUtil.startsWith(sequence, prefix) && StringUtil.endsWith(sequence, postfix) &&
        StringUtil.containsChar(separatorChars, sequence.charAt(prefix.length())) &&
        StringUtil.containsChar(separatorChars, sequence.charAt(sequence.length() - postfix.length() - 1))) {
      return true;
    }

    if (!StringUtil.startsWith(sequence, CONFIG_PREFIX)) {
      return false;
    }
    if (StringUtil.equals(sequence, CONFIG_PREFIX)) {
      return true;
    }
    if (sequence.length() > CONFIG_PREFIX.length() && sequence.charAt(CONFIG_PREFIX.length()) != '.') {
      return false;
    }
    if (StringUtil.endsWith(sequence, ".test.js")) {
      return false;
    }

    return Arrays.stream(EXTENSIONS).anyMatch(s -> StringUtil.endsWith(sequence, s));
  }

  @NotNull
  public static NodePackage getJestPackage(@NotNull Project project) {
    // When no default has been stored, the result is a NodePackage with an empty path rather than
    // null.
    String packagePath = getPackagePath(project);
    return new NodePackage(StringUtil.notNullize(packagePath));
  }

  public static void setJestPackage(@NotNull Project project, @NotNull NodePackage jestPackage) {
    // Stores the forward-slash path so the project property reads the same on every platform.
    setPackagePath(project, jestPackage.getSystemIndependentPath());
  }

  private static void setPackagePath(@NotNull Project project, @NotNull String value) {
    PropertiesComponent.getInstance(project).setValue(KEY__JEST_PACKAGE_DIR, value);
  }

  @Nullable
  private static String getPackagePath(@NotNull Project project) {
    return PropertiesComponent.getInstance(project).getValue(KEY__JEST_PACKAGE_DIR);
  }

  /**
   * Tries, in order, the script listed in PKG_INFO_MAP (only if it exists as a file), then
   * scripts/test.js, then the bin entry the package declares under its own name, and throws if
   * none is found. For example, "jest" at /p/node_modules/jest resolves to
   * /p/node_modules/jest/bin/jest.js.
   */
  @NotNull
  public static File getJestMainJsFile(@NotNull NodePackage pkg) throws ExecutionException {
    JestPkgInfo info = PKG_INFO_MAP.get(pkg.getName());
    if (info != null) {
      File file = new File(pkg.getSystemDependentPath(), info.getBinFilePath());
      if (file.isFile()) {
        return file;
      }
    }
    File file = getReactScriptsMainFile(pkg);
    if (file != null) {
      return file;
    }
    file = pkg.findBinFile(pkg.getName(), null);
    if (file != null) {
      return file;
    }
    throw new ExecutionException("Cannot find bin file for '" + pkg.getName() + "' package");
  }

  @Nullable
  private static File getReactScriptsMainFile(@NotNull NodePackage pkg) {
    // Any package with scripts/test.js counts as react-scripts-like, even when its name is not in
    // PKG_INFO_MAP.
    File scriptsFile = new File(pkg.getSystemDependentPath(), "scripts/test.js");
    return scriptsFile.isFile() ? scriptsFile : null;
  }

  @NotNull
  public static String escapeJavaScriptRegexp(@NotNull String str) {
    // The backslash must come first in this set: the loop escapes characters in order, so a later
    // pass would double the backslashes added earlier.
    return escapeJavaScriptRegexp(str, "\\.?*+^$[](){}|");
  }

  /**
   * Each character in charsToEscape is prefixed with a backslash wherever it occurs, e.g. "a.b"
   * with "." becomes "a\.b"; the order of charsToEscape matters, as noted above.
   */
  @NotNull
  public static String escapeJavaScriptRegexp(@NotNull String str, @NotNull String charsToEscape) {
    for (int i = 0, length = charsToEscape.length(); i < length; i++) {
      char ch = charsToEscape.charAt(i);
      str = str.replace(String.valueOf(ch), "\\" + ch);
    }
    return str;
  }

  /**
   * Checks run in order and stop at the first problem: config file (only if set), working
   * directory, Node interpreter, Jest package, and then for file, suite and test scopes the test
   * file and the required names.
   */
  public static void checkRunConfiguration(@NotNull JestRunConfiguration configuration) throws RuntimeConfigurationException {
    JestRunSettings settings = configuration.getRunSettings();
    if (!StringUtil.isEmptyOrSpaces(settings.getConfigFileSystemDependentPath())) {
      validatePath(false, "configuration file", settings.getConfigFileSystemDependentPath());
    }
    validatePath(true, "working directory", settings.getWorkingDirSystemDependentPath());
    NodeInterpreterUtil.checkForRunConfiguration(settings.getInterpreterRef().resolve(configuration.getProject()));
    configuration.getJestPackage().validateForRunConfiguration(JEST_PACKAGE_NAME);
    validatePath(true, "working directory", settings.getWorkingDirSystemDependentPath());
    JestScopeKind scopeKind = settings.getScopeKind();
    if (scopeKind == JestScopeKind.TEST_FILE || scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      validatePath(false, "test file", settings.getTestFileSystemDependentPath());

      if (scopeKind == JestScopeKind.SUITE && settings.getTestNames().isEmpty()) {
        throw new RuntimeConfigurationError("Unspecified suite name");
      }
      if (scopeKind == JestScopeKind.TEST && settings.getTestNames().isEmpty()) {
        throw new RuntimeConfigurationError("Unspecified test name");
      }
    }
  }

  /**
   * A blank path gives "Unspecified …", while a relative path, or one that is not an existing
   * directory or file (as the flag selects), gives "No such …".
   */
  private static void validatePath(boolean directory, @NotNull String pathLabelName, @Nullable String path)
    throws RuntimeConfigurationException {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError("Unspecified " + pathLabelName);
    }
    File file = new File(path);
    if (!file.isAbsolute()) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
    boolean exists = directory ? file.isDirectory() : file.isFile();
    if (!exists) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
  }

  public static boolean isReactScriptsFamilyPackage(@NotNull NodePackage pkg) {
    // Known names use the flag from PKG_INFO_MAP, so "jest" is never react-scripts even if it
    // happened to ship scripts/test.js; unknown names fall back to checking for that script.
    JestPkgInfo info = PKG_INFO_MAP.get(pkg.getName());
    if (info != null) {
      return info.isReactScriptsFamily();
    }
    return getReactScriptsMainFile(pkg) != null;
  }

  /**
   * The listener matches LINE across stdout chunks, with myInd counting the characters matched so
   * far. "Watch Usage: " moves myInd to 13, and "Press w to show more." then brings it to 34, the
   * full length. A mismatching chunk resets myInd to 0. Once the whole line is seen, a newline is
   * emitted on the same output type after 100 ms, unless more stdout arrives first: disposeAlarm
   * at the start of each chunk cancels the pending request.
   */
  public static void emitNewLineToFlushTrailingOutput(@NotNull final ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessAdapter() {
      private static final String LINE = "Watch Usage: Press w to show more.";
      private Alarm myAlarm;
      private int myInd = 0;

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (ProcessOutputType.isStdout(outputType)) {
          disposeAlarm();
          String text = event.getText();
          // A chunk that would run past the end of LINE fails regionMatches and resets the match.
          if (LINE.regionMatches(myInd, text, 0, text.length())) {
            myInd += text.length();
            if (myInd == LINE.length()) {
              Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
              // emit the trailing new line after a short delay
              alarm.addRequest(() -> {
                processHandler.notifyTextAvailable("\n", outputType);
                // Releases the alarm after it fires so a later full match schedules a fresh one.
                disposeAlarm();
              }, 100);
              myAlarm = alarm;
            }
          }
          else {
            myInd = 0;
          }
        }
      }

      private void disposeAlarm() {
        if (myAlarm != null) {
          Disposer.dispose(myAlarm);
          myAlarm = null;
        }
      }
    });
  }

  /**
   * When the path goes through a symlink, both spellings are matched, e.g. /link/a.js with real
   * path /real/a.js gives ^/link/a\.js$|^/real/a\.js$. toRealPath throws for a path that does not
   * exist, and the code then falls back to a pattern for the path as given.
   */
  @NotNull
  public static String getTestFilePathPattern(@NotNull String filePath) {
    try {
      Path path = Paths.get(filePath);
      Path realPath = path.toRealPath();
      String pathStr = path.toString();
      String realPathStr = realPath.toString();
      if (pathStr.equals(realPathStr)) return createTestPathPattern(filePath);
      return createTestPathPattern(pathStr) + '|' + createTestPathPattern(realPathStr);
    }
    catch (InvalidPathException | IOException e) {
      LOG.debug(e);
    }
    return createTestPathPattern(filePath);
  }

  @NotNull
  private static String createTestPathPattern(@NotNull String testFilePath) {
    if (SystemInfo.isWindows) {
      // On Windows, backslashes are first swapped for NUL so they survive escaping, and the other
      // regexp metacharacters are escaped. Each NUL then becomes '.', which matches either separator. For example,
      // C:\a.js becomes ^C:.a\.js$.
      String pattern = "^" + escapeJavaScriptRegexp(testFilePath.replace('\\', '\0'), ".?*+^$[](){}|") + "$";
      return pattern.replace('\0', '.');
    }
    // Anchors the escaped path at both ends so it matches only that exact file path, not a longer
    // path containing it.
    return "^" + escapeJavaScriptRegexp(testFilePath) + "$";
  }

  @Nullable
  public static List<String> getTestLocationPath(@NotNull AbstractTestProxy proxy) {
    String locationUrl = proxy.getLocationUrl();
    if (locationUrl != null && locationUrl.startsWith(TEST_PROTOCOL_PREFIX)) {
      String locationPath = locationUrl.substring(TEST_PROTOCOL_PREFIX.length());
      return EscapeUtils.split(locationPath, '.');
    }
    return null;
  }

  @Nullable
  public static VirtualFile findContextFile(@NotNull JestRunSettings settings) {
    // Uses the first of config file, test file and working directory that is an absolute path to
    // an existing local file; empty or relative paths are passed over.
    VirtualFile f = findFile(settings.getConfigFileSystemDependentPath());
    if (f == null) {
      f = findFile(settings.getTestFileSystemDependentPath());
    }
    if (f == null) {
      f = findFile(settings.getWorkingDirSystemDependentPath());
    }
    return f;
  }

  @Nullable
  private static VirtualFile findFile(@NotNull String path) {
    // Relative paths are not resolved against any base directory; they give null.
    if (FileUtil.isAbsolute(path)) {
      return LocalFileSystem.getInstance().findFileByPath(path);
    }
    else {
      return null;
    }
  }

  /**
   * Only the exact names "jest" and "jest-cli" match; wrapper packages such as react-scripts do
   * not.
   */
  public static boolean isJestOrJestCliPackage(@NotNull String packageName) {
    return JEST_PACKAGE_NAME.equals(packageName) || JEST_CLI_PACKAGE_NAME.equals(packageName);
  }
}
