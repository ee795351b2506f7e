/*
 * Searches the local machine for node executables. It looks first along PATH, then in the version
 * directories of nvm, Homebrew, nodist, n and asdf, and in the download service's install
 * directory. findInterpreterInPath returns one unambiguous candidate or null.
 * detectAllLocalInterpreters collects every candidate in a fixed order with PATH results first.
 * Each add method appends to a list the caller owns and silently skips missing directories;
 * duplicates are never removed.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreterUtil {

  /**
   * The executable name searched for everywhere: node.exe on Windows, node elsewhere.
   */
  static final String NODE_INTERPRETER_BASE_NAME = SystemInfo.isWindows ? "node.exe" : "node";

  /**
   * Rejects a candidate whose absolute path contains "Microsoft HPC Pack" on Windows, or is
   * exactly /usr/sbin/node on Unix; every other file passes.
   */
  private static final FileFilter NODE_FILTER = new FileFilter() {

    @Override
    public boolean accept(File pathname) {
      if (SystemInfo.isWindows) {
        String path = pathname.getAbsolutePath();
        if (path.contains("Microsoft HPC Pack")) {
          return false;
        }
      }
      if (SystemInfo.isUnix) {
        String path = pathname.getAbsolutePath();
        if ("/usr/sbin/node".equals(path)) {
          return false;
        }
      }
      return true;
    }
  };

  private NodeJsLocalInterpreterUtil() {

  }

  @Nullable
  public static File findInterpreterInPath() {
    // The first PATH match that passes the filter wins outright.
    File interpreter = PathEnvironmentVariableUtil.findInPath(NODE_INTERPRETER_BASE_NAME, NODE_FILTER);
    if (interpreter != null) {
      return interpreter;
    }

    // The fallback consults only nvm, Homebrew and downloads; nodist, n and asdf are not searched
    // here.
    List<File> interpreters = new ArrayList<File>();
    addInterpretersFromNvm(interpreters);
    addInterpretersFromHomeBrew(interpreters);
    addDownloadedInterpreters(interpreters);

    // Returns a result only when it is unambiguous: zero candidates, or two or more (for example
    // two nvm versions), give null.
    if (interpreters.size() == 1) {
      return ContainerUtil.getFirstItem(interpreters);
    }

    return null;
  }

  @NotNull
  public static List<File> detectAllLocalInterpreters() {
    List<File> fromPath = PathEnvironmentVariableUtil.findAllExeFilesInPath(NODE_INTERPRETER_BASE_NAME, NODE_FILTER);
    // Copies the PATH results into a new list so the add methods below can append to it.
    List<File> interpreters = new ArrayList<File>(fromPath);

    addInterpretersFromNvm(interpreters);
    addInterpretersFromHomeBrew(interpreters);
    addInterpretersFromNodist(interpreters);
    addInterpretersFromN(interpreters);
    addInterpretersFromAsdf(interpreters);
    addDownloadedInterpreters(interpreters);

    return interpreters;
  }

  private static void addDownloadedInterpreters(final List<File> interpreters) {
    // In the download directory every subdirectory counts regardless of its name, unlike the other
    // callers, which need a version-like name.
    addInterpretersFromVersionsDir(interpreters, new File(NodeJsDownloadService.getInstallDirectory()), true, File::isDirectory);
  }

  private static void addInterpretersFromNodist(@NotNull List<File> interpreters) {
    // Runs only on Windows and only when NODIST_PREFIX names an existing absolute directory.
    if (!SystemInfo.isWindows) {
      return;
    }
    String nodistPrefix = EnvironmentUtil.getValue("NODIST_PREFIX");
    if (StringUtil.isEmpty(nodistPrefix)) {
      return;
    }
    File nodistPrefixDir = new File(nodistPrefix);
    if (!nodistPrefixDir.isAbsolute() || !nodistPrefixDir.isDirectory()) {
      return;
    }

    // Passes false because node sits directly in each version directory here, not under bin; both
    // "v" and "v-x64" are scanned.
    addInterpretersFromVersionsDir(interpreters, new File(nodistPrefixDir, "v"), false);
    addInterpretersFromVersionsDir(interpreters, new File(nodistPrefixDir, "v-x64"), false);
  }

  static void addInterpretersFromNvm(@NotNull List<File> interpreters) {
    File versionsDir = findNvmVersionsDir();
    if (versionsDir == null) {
      return;
    }
    // Both the "node" and "io.js" subdirectories of versions are scanned.
    addInterpretersFromVersionsDir(interpreters, new File(versionsDir, "node"), true);
    addInterpretersFromVersionsDir(interpreters, new File(versionsDir, "io.js"), true);
  }

  @Nullable
  static File findNvmVersionsDir() {
    String nvmDirPath = EnvironmentUtil.getValue("NVM_DIR");
    // without NVM_DIR, fall back to ~/.nvm on Unix only
    if (StringUtil.isEmpty(nvmDirPath)) {
      if (!SystemInfo.isUnix) {
        return null;
      }
      nvmDirPath = SystemProperties.getUserHome() + "/.nvm";
    }
    File nvmDir = new File(nvmDirPath);
    // A relative NVM_DIR is rejected, and a result is returned only if its versions subdirectory
    // exists.
    if (nvmDir.isAbsolute()) {
      File result = new File(nvmDir, "versions");
      if (result.isDirectory()) {
        return result;
      }
    }
    return null;
  }

  private static void addInterpretersFromHomeBrew(@NotNull List<File> interpreters) {
    // A fixed path; when it is not a directory, nothing is added.
    addInterpretersFromVersionsDir(interpreters, new File("/usr/local/Cellar/node"), true);
  }

  private static void addInterpretersFromVersionsDir(@NotNull List<File> interpreters,
                                                     @NotNull File versionsDir,
                                                     boolean interpreterInsideBinDir) {
    // The default filter keeps only directories whose name parses as a version after an optional
    // leading "v", so "v16.3.0" passes and "current" does not.
    addInterpretersFromVersionsDir(interpreters, versionsDir, interpreterInsideBinDir, dir -> parseSemVer(dir.getName()) != null);
  }

  private static void addInterpretersFromVersionsDir(@NotNull List<File> interpreters,
                                                     @NotNull File versionsDir,
                                                     boolean interpreterInsideBinDir,
                                                     Function<File, Boolean> isNode) {
    if (!versionsDir.isDirectory()) {
      return;
    }
    // listFiles can still return null on an I/O error even after the isDirectory check.
    File[] dirs = versionsDir.listFiles();
    if (dirs == null) {
      return;
    }
    for (File dir : dirs) {
      if (isNode.apply(dir)) {
        // For directory "v16.3.0" with the bin flag set, the candidate is v16.3.0/bin/node.
        String relativePath = interpreterInsideBinDir ? "bin" + File.separator + NODE_INTERPRETER_BASE_NAME : NODE_INTERPRETER_BASE_NAME;
        File interpreter = new File(dir, relativePath);
        // Only existing executable files are added; directories lacking the binary are skipped.
        if (interpreter.isFile() && interpreter.canExecute()) {
          interpreters.add(interpreter);
        }
      }
    }
  }

  private static void addInterpretersFromN(@NotNull List<File> interpreters) {
    String nPrefix = EnvironmentUtil.getValue("N_PREFIX");
    if (StringUtil.isEmpty(nPrefix)) {
      if (!SystemInfo.isUnix) {
        return;
      }
      // Without N_PREFIX, falls back to ~/n, but only on Unix.
      nPrefix = SystemProperties.getUserHome() + "/n";
    }
    File nPrefixDir = new File(nPrefix);
    if (!nPrefixDir.isAbsolute() || !nPrefixDir.isDirectory()) {
      return;
    }

    // The active version at prefix/bin/node is added before the versioned installs.
    File currentNode = new File(nPrefixDir, "bin" + File.separator + NODE_INTERPRETER_BASE_NAME);
    if (currentNode.isFile() && currentNode.canExecute()) {
      interpreters.add(currentNode);
    }

    addInterpretersFromVersionsDir(interpreters, new File(nPrefixDir, "n/versions/node"), true);
    addInterpretersFromVersionsDir(interpreters, new File(nPrefixDir, "n/versions/io"), true);
  }

  public static void addInterpretersFromAsdf(@NotNull List<File> interpreters) {
    String asdfDirPath = NodeAsdfUtil.getAsdfDirSystemIndependentPath();
    // The getter never returns null, but an empty path is still guarded against.
    File asdfDir = StringUtil.isNotEmpty(asdfDirPath) ? new File(asdfDirPath) : null;
    if (asdfDir == null || !asdfDir.isAbsolute() || !asdfDir.isDirectory()) {
      return;
    }

    // The shim itself is added first, followed by each installed version under installs/nodejs.
    File currentNode = new File(asdfDir, NodeAsdfUtil.SHIMS + File.separator + NODE_INTERPRETER_BASE_NAME);
    if (currentNode.isFile() && currentNode.canExecute()) {
      interpreters.add(currentNode);
    }

    addInterpretersFromVersionsDir(interpreters, new File(asdfDir, NodeAsdfUtil.INSTALLS_NODEJS), true);
  }

  @Nullable
  private static SemVer parseSemVer(@NotNull String name) {
    // Strips a single leading "v", so "v14.0.0" is parsed as "14.0.0"; an unparsable name gives
    // null.
    return SemVer.parseFromText(StringUtil.trimStart(name, "v"));
  }
}
