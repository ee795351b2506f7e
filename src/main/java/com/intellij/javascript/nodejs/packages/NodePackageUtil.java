/*
 * Fetches npm package metadata by running the npm info command in JSON mode and parses the output
 * into a NodePackageInfo. It can also keep the raw output in a per-package file under the IDE
 * system directory, which loadCachedPackageInfo reads back later. loadPackageInfo wraps
 * doLoadPackageInfo with timing logs; doLoadPackageInfo runs the command, turns failures into
 * IOException or NodePackageInfoException, and then calls parsePackageInfo. Parsing streams the
 * JSON with a lenient reader and accepts either the package object itself or one nested under a
 * data key. The class also validates npm package names and checks a config file's node_modules
 * folder for installed plugins.
 */
package com.intellij.javascript.nodejs.packages;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.library.core.NodeCoreModulesCatalog;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.io.URLUtil;
import com.intellij.webcore.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageUtil {

  private static final Logger LOG = Logger.getInstance(NodePackageUtil.class);

  /**
   * Repository URL prefixes that parseRepositoryUrl rewrites into http form.
   */
  private static final String[] GIT_PREFIXES = {
    "git://",
    "git@",
  };

  /**
   * One shared temporary directory is used as the working directory of every npm info run. It
   * stays null when creation fails, and the command line is then built with a null directory.
   */
  private static final File WORKING_DIR;
  static {
    File workingDir = null;
    try {
      workingDir = FileUtil.createTempDirectory("intellij-npm-info", null, false);
    }
    catch (Exception e) {
      LOG.warn("Can't create temporary directory, working directory won't be specified.");
    }
    WORKING_DIR = workingDir;
  }

  private NodePackageUtil() {}

  @Nullable
  public static NodePackageInfo loadPackageInfo(@Nullable Project project,
                                                @NotNull NodeJsInterpreter interpreter,
                                                @NotNull String packageName,
                                                boolean cacheOnFs,
                                                @Nullable ProgressIndicator indicator) throws IOException {
    long startNano = System.nanoTime();
    LOG.debug("Loading node package info for " + packageName + " ...");
    // The status starts as the exception case so that the finally block logs it correctly when
    // doLoadPackageInfo throws. It is replaced only after a normal return.
    String status = "with exception";
    try {
      NodePackageInfo packageInfo = doLoadPackageInfo(project, interpreter, packageName, cacheOnFs, indicator);
      status = packageInfo == null ? "as null" : "successfully";
      return packageInfo;
    }
    finally {
      LOG.debug(String.format("Info for %s node package loaded %s in %d ms", packageName, status, TimeoutUtil.getDurationMillis(startNano)));
    }
  }

  @Nullable
  private static NodePackageInfo doLoadPackageInfo(@Nullable Project project,
                                                   @NotNull NodeJsInterpreter interpreter,
                                                   @NotNull String packageName,
                                                   boolean cacheOnFs,
                                                   @Nullable ProgressIndicator indicator) throws IOException {
    // In unit test mode no process is started, and null is returned just as for output that yields
    // no package.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    GeneralCommandLine commandLine;
    ProcessOutput output;
    try {
      commandLine = NpmUtil.createNpmCommandLine(project, WORKING_DIR, interpreter, NpmCommand.INFO,
                                                 Lists.newArrayList("--json", packageName));
      // The process is allowed at most 120 seconds. The caller's progress indicator is passed on
      // to the execution helper.
      output = NodeCommandLineUtil.execute(commandLine, indicator, TimeUnit.SECONDS.toMillis(120));
    }
    catch (ExecutionException e) {
      throw new IOException(e.getMessage(), e);
    }

    int exitCode = output.getExitCode();
    // The timeout is checked before the exit code, so a process that ran out of time is reported
    // as a timeout rather than as a NodePackageInfoException.
    if (output.isTimeout()) {
      throw new IOException("Command '" + commandLine.getCommandLineString() + "' is timed out.");
    }
    if (exitCode != 0) {
      // The exception keeps stdout and stderr so that its formatHtmlDescription can show them.
      throw new NodePackageInfoException(commandLine.getCommandLineString(), exitCode, output.getStdout(), output.getStderr());
    }

    String stdout = output.getStdout();
    if (StringUtil.isEmptyOrSpaces(stdout)) {
      throw new IOException("Got empty stdout, exit code: 0, stderr:\n" + output.getStderr());
    }

    NodePackageInfo info = parsePackageInfo(stdout);

    // Output is written to the cache only when it parsed into a package. A failed write is only
    // logged, and the parsed result is still returned.
    if (info != null && cacheOnFs) {
      File cacheFile = getCacheFile(packageName);
      if (cacheFile != null) {
        try {
          Files.write(stdout, cacheFile, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
          LOG.warn("Can't cache result of 'npm info " + packageName + "' in " + cacheFile.getAbsolutePath(), e);
        }
      }
    }

    return info;
  }

  @Nullable
  private static File getCacheFile(@NotNull String packageName) {
    // The cache directory is created on demand. When that fails, null is returned and callers skip
    // writing or reading the cache.
    File npmInfoDir = new File(PathManager.getSystemPath(), "extLibs" + File.separator + "nodejs" + File.separator + "npm-info-cache");
    if (FileUtil.createDirectory(npmInfoDir)) {
      // Both kinds of slash become '$', so a scoped name such as @scope/pkg maps to the single
      // file @scope$pkg rather than to a subdirectory.
      return new File(npmInfoDir, packageName.replace('/', '$').replace('\\', '$'));
    }
    return null;
  }

  @Nullable
  public static NodePackageInfo loadCachedPackageInfo(@NotNull String packageName) {
    NodePackageInfo packageInfo = null;
    File cacheFile = getCacheFile(packageName);
    // A missing cache file gives null. A read failure also gives null and is logged rather than
    // thrown.
    if (cacheFile != null && cacheFile.isFile()) {
      try {
        String stdout = Files.toString(cacheFile, StandardCharsets.UTF_8);
        packageInfo = parsePackageInfo(stdout);
      }
      catch (IOException e) {
        LOG.warn("Can't read cached output of 'npm info " + packageName + "'", e);
      }
    }
    return packageInfo;
  }

  @Nullable
  public static NodePackageInfo parsePackageInfo(@NotNull String jsonContent) throws IOException {
    JsonReader jsonReader = new JsonReader(new StringReader(jsonContent));
    try {
      // Lenient mode lets the reader accept JSON that strict parsing would reject. The reader is
      // closed in finally, and any error from closing is ignored.
      jsonReader.setLenient(true);
      return doParsePackageInfo(jsonReader, true);
    }
    finally {
      try {
        jsonReader.close();
      }
      catch (IOException ignore) {}
    }
  }

  /**
   * Only an object can yield a result; any other value is skipped and null is returned. Known keys
   * fill the local fields, and all other keys are skipped so the reader stays in step. A non-null
   * name produces a NodePackageInfo, with a missing description replaced by an empty string.
   * Without a name, the object is treated as a wrapper only when it is the root and has a type
   * key; in that case the result parsed from its data key, which may be null, is returned. For
   * example, {"type":"info","data":{"name":"x"}} gives package x.
   */
  @Nullable
  private static NodePackageInfo doParsePackageInfo(@NotNull JsonReader reader,
                                                    boolean onRootObject) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    List<String> versions = Collections.emptyList();
    String latestVersion = null;
    String packageName = null;
    String description = null;
    String author = null;
    String repositoryUrl = null;
    reader.beginObject();
    boolean typeKeyEncountered = false;
    NodePackageInfo innerResult = null;
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("versions".equals(key)) {
        versions = parseVersions(reader);
      } else if ("dist-tags".equals(key)) {
        // Only the latest entry of dist-tags is kept.
        latestVersion = JsonUtil.getChildAsString(reader, "latest");
      } else if ("name".equals(key)) {
        packageName = JsonUtil.nextStringOrSkip(reader);
      } else if ("description".equals(key)) {
        description = JsonUtil.nextStringOrSkip(reader);
      } else if ("author".equals(key)) {
        author = JsonUtil.nextStringOrSkip(reader);
      } else if ("repository".equals(key)) {
        repositoryUrl = parseRepositoryUrl(reader);
      } else if (onRootObject && "data".equals(key)) {
        innerResult = doParsePackageInfo(reader, false);
      } else if (onRootObject && "type".equals(key)) {
        typeKeyEncountered = true;
        reader.skipValue();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    if (packageName != null) {
      return new NodePackageInfo(packageName, StringUtil.notNullize(description), versions, latestVersion, author, repositoryUrl);
    }
    return typeKeyEncountered ? innerResult : null;
  }

  private static List<String> parseVersions(@NotNull JsonReader reader) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_ARRAY) {
      reader.skipValue();
      return Collections.emptyList();
    }
    List<String> versions = new ArrayList<String>(JsonUtil.nextStringList(reader));
    // After the reversal, the last version listed in the JSON comes first in getVersions.
    Collections.reverse(versions);
    return versions;
  }

  /**
   * Reads url and type from a repository object. A value that is not an object, such as a plain
   * string, yields null. The URL is rewritten only for a git repository, or one with no or empty
   * type, and only when it starts with one of the GIT_PREFIXES; any other URL comes back
   * unchanged.
   */
  @Nullable
  private static String parseRepositoryUrl(@NotNull JsonReader reader) throws IOException {
    JsonToken nextToken = reader.peek();
    if (nextToken != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return null;
    }
    String url = null;
    String type = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("url".equals(key)) {
        url = JsonUtil.nextStringOrSkip(reader);
      } else if ("type".equals(key)) {
        type = JsonUtil.nextStringOrSkip(reader);
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    if (url == null) {
      return null;
    }
    boolean gitRepo = "git".equals(type) || StringUtil.isEmpty(type);
    if (gitRepo) {
      // turn git URLs into browsable http URLs
      String gitPrefix = null;
      for (String gp : GIT_PREFIXES) {
        if (url.startsWith(gp)) {
          gitPrefix = gp;
          break;
        }
      }
      if (gitPrefix != null) {
        // Reference comparison matches here because gitPrefix is the element taken from
        // GIT_PREFIXES, and equal string literals are interned as one instance.
        if (gitPrefix == "git@") {
          int colonInd = url.indexOf(':');
          if (colonInd < 0) {
            return url;
          }
          url = url.substring(0, colonInd) + '/' + url.substring(colonInd + 1);
        }
        url = "http://" + url.substring(gitPrefix.length());
        String gitSuffix = ".git";
        url = StringUtil.trimEnd(url, gitSuffix);
      }
      return url;
    }
    return url;
  }

  /**
   * Looks for a node_modules folder next to the config file and returns true when any listed name
   * exists as a direct child of it. It returns false for a file with no parent folder, for a
   * missing node_modules folder, or for an empty list.
   */
  public static boolean hasAnyOfPluginsInstalled(@NotNull PsiFile configFile, @NotNull List<String> pluginNames) {
    final VirtualFile virtualFile = configFile.getViewProvider().getVirtualFile();
    final VirtualFile folder = virtualFile.getParent();
    if (folder == null) {
      return false;
    }
    final VirtualFile nm = folder.findChild("node_modules");
    if (nm == null) return false;

    return pluginNames.stream().anyMatch(plugin -> nm.findChild(plugin) != null);
  }

  /**
   * Returns the message for the first rule the name breaks, or null when every check passes, so
   * the order of the checks decides which message is shown. The blacklist and core-module checks
   * compare the lowercased name. As a result, Node_Modules is reported as blacklisted before the
   * capital-letter check is reached.
   */
  @Nullable
  public static String validateNpmPackageName(@NotNull String name) {
    if (name.length() == 0) {
      return "name length must be greater than zero";
    }

    if (name.startsWith(".")) {
      return "name cannot start with a period";
    }

    if (name.startsWith("_")) {
      return  "name cannot start with an underscore";
    }

    if (!name.trim().equals(name)) {
      return  "name cannot contain leading or trailing spaces";
    }

    String[] blacklistedNames = new String[] {
      "node_modules",
      "favicon.ico"
    };

    for (String blacklistedName : blacklistedNames) {
      if (StringUtil.toLowerCase(name).equals(blacklistedName)) {
        return blacklistedName + " is a blacklisted name";
      }
    }

    if (NodeCoreModulesCatalog.INSTANCE.isPublicCoreModule(StringUtil.toLowerCase(name))) {
      return StringUtil.toLowerCase(name) + " is a core module name";
    }

    // A 214-character name passes this check; 215 characters fail it.
    if (name.length() > 214) {
      return "name can no longer contain more than 214 characters";
    }

    if (StringUtil.toLowerCase(name) != name) {
      return "name can no longer contain capital letters";
    }

    if (StringUtil.containsAnyChar(name, "~'!()*")) {
      return "name can no longer contain special characters (\"~'!()*\")";
    }

    if (!isUrlFriendly(name)) {
      return "name can only contain URL-friendly characters";
    }

    return null;
  }

  /**
   * For a scoped name, the scope (from after the first character up to the first slash) and the
   * package part are checked separately, so the leading character and the separating slash are not
   * themselves tested. Each part, or the whole unscoped name, must come back unchanged from
   * URI-component encoding. For example, my pkg fails because the space gets encoded.
   */
  private static boolean isUrlFriendly(@NotNull String name) {
    if (NodeModuleSearchUtil.isScopedPackageName(name)) {
      int separatorInd = name.indexOf('/');
      String scope = name.substring(1, separatorInd);
      String scopePkgName = name.substring(separatorInd + 1);
      return URLUtil.encodeURIComponent(scope).equals(scope)
             && URLUtil.encodeURIComponent(scopePkgName).equals(scopePkgName);
    }
    return URLUtil.encodeURIComponent(name).equals(name);
  }
}
