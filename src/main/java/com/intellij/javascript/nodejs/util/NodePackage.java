/*
 * Wraps a Node package directory path, normalized once in the constructor to a system-dependent
 * form without a trailing separator; equality, hashing and toString all use that string. The name,
 * version, home-relative display path, validity and executable lookups are derived from it. The
 * matching File is built lazily by getDir and cached in myDir. The validation helpers turn a blank
 * path or a missing or relative directory into a message or a RuntimeConfigurationError. The
 * static finders delegate to NodePackageDescriptor, and the static findBinFile resolves an
 * executable from package.json's bin entry with an optional fallback path.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a package directory, like: /home/user/myProject/node_modules/less
 */
public class NodePackage {

  @NotNull
  private final String mySystemDependentPath;

  /**
   * Set by getDir on first use and reused afterwards.
   */
  @Nullable
  private File myDir;

  public NodePackage(@NotNull String path) {
    // Converting to '/' first lets a trailing separator be trimmed on any platform, e.g.
    // "C:\\p\\node_modules\\less\\" becomes "C:/p/node_modules/less" before the conversion back;
    // an empty input stays empty.
    path = StringUtil.trimEnd(FileUtil.toSystemIndependentName(path), '/');
    mySystemDependentPath = FileUtil.toSystemDependentName(path);
  }

  @NotNull
  public String getSystemIndependentPath() {
    return FileUtil.toSystemIndependentName(mySystemDependentPath);
  }

  @NotNull
  public String getSystemDependentPath() {
    return mySystemDependentPath;
  }

  public boolean isEmptyPath() {
    return mySystemDependentPath.isEmpty();
  }

  @NotNull
  public String getName() {
    // For ".../node_modules/@types/node" the previous segment starts with '@', so "@types/node" is
    // returned with '/' on every platform; otherwise only the last segment, or the whole path if
    // it has no separator.
    int ind = mySystemDependentPath.lastIndexOf(File.separatorChar);
    if (ind >= 0) {
      int prev = mySystemDependentPath.lastIndexOf(File.separatorChar, ind - 1);
      if (prev >= 0 && mySystemDependentPath.charAt(prev + 1) == '@') {
        // scoped package
        return FileUtil.toSystemIndependentName(mySystemDependentPath.substring(prev + 1));
      }

      return mySystemDependentPath.substring(ind + 1);
    }
    else {
      return mySystemDependentPath;
    }
  }

  public boolean nameMatches(@NotNull String packageName) {
    String path = getSystemIndependentPath();
    // The '/' check rejects partial segment matches: "less" matches ".../node_modules/less" but
    // not ".../node_modules/myless".
    return path.endsWith(packageName) && StringUtil.isChar(path, path.length() - packageName.length() - 1, '/');
  }

  @Nullable
  public SemVer getVersion() {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return null;
    }
    // A blank path yields null without touching the filesystem.
    return NodePackageVersionUtil.getPackageVersion(getDir());
  }

  @NotNull
  private File getDir() {
    File dir = myDir;
    if (dir == null) {
      dir = new File(mySystemDependentPath);
      myDir = dir;
    }
    return dir;
  }

  @NotNull
  public String getPresentablePath() {
    // The trailing separator is trimmed so that appending one gives an exact directory prefix;
    // with home "/home/u", "/home/u/app/node_modules/less" becomes "~/app/node_modules/less",
    // while "/home/u2/..." is not shortened.
    final String home = StringUtil.trimEnd(FileUtil.toSystemDependentName(SystemProperties.getUserHome()), File.separatorChar);
    if (StringUtil.isEmptyOrSpaces(home)) {
      return mySystemDependentPath;
    }
    if (mySystemDependentPath.startsWith(home + File.separatorChar)) {
      return "~" + mySystemDependentPath.substring(home.length());
    }
    return mySystemDependentPath;
  }

  public boolean isValid() {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return false;
    }
    File dir = getDir();
    // A relative path is rejected even if it exists relative to the working directory.
    return dir.isAbsolute() && dir.isDirectory();
  }

  @Nullable
  public String getErrorMessage(@NotNull String packageName) {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return "Unspecified " + packageName + " package";
    }

    File dir = getDir();
    // Uses the same test as isValid, so a null message means exactly that isValid returns true.
    if (dir.isAbsolute() && dir.isDirectory()) {
      return null;
    }
    else {
      return "Invalid " + packageName + " package: no such directory";
    }
  }

  public void validateForRunConfiguration(@NotNull String packageName) throws RuntimeConfigurationError {
    String message = getErrorMessage(packageName);
    if (message != null) {
      throw new RuntimeConfigurationError(message);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodePackage aPackage = (NodePackage)o;

    // Compares normalized strings, so "a/b/" and "a/b" given to the constructor are equal.
    return mySystemDependentPath.equals(aPackage.mySystemDependentPath);
  }

  @Override
  public int hashCode() {
    return mySystemDependentPath.hashCode();
  }

  @Nullable
  public static NodePackage findDefaultPackage(@NotNull Project project,
                                               @NotNull String packageName,
                                               @Nullable NodeJsInterpreter interpreter) {
    // Returns the first listed package, or null when none is found.
    List<NodePackage> packages = new NodePackageDescriptor(packageName).listAvailable(project, interpreter, null);
    return ContainerUtil.getFirstItem(packages);
  }

  @NotNull
  public static NodePackage findPreferredPackage(@NotNull Project project,
                                                 @NotNull List<String> packageNames,
                                                 @Nullable NodeJsInterpreter interpreter) {
    return new NodePackageDescriptor(packageNames).findFirstDirectDependencyPackage(project, interpreter, null);
  }

  @NotNull
  public static NodePackage findPreferredPackage(@NotNull Project project,
                                                 @NotNull String packageName,
                                                 @Nullable NodeJsInterpreter interpreter) {
    return new NodePackageDescriptor(packageName).findFirstDirectDependencyPackage(project, interpreter, null);
  }

  @Override
  public String toString() {
    return mySystemDependentPath;
  }

  @Nullable
  public File findBinFile() {
    // Uses the package name as the executable name; for a scoped package that is "@scope/name".
    return findBinFile(getName(), null);
  }

  @Nullable
  public File findBinFile(@NotNull String executableName, @Nullable String failoverBinRelativePath) {
    if (StringUtil.isEmptyOrSpaces(mySystemDependentPath)) {
      return null;
    }
    return findBinFile(getDir(), executableName, failoverBinRelativePath);
  }

  @Nullable
  public static File findBinFile(@NotNull File packageDir, @NotNull String executableName, @Nullable String failoverBinRelativePath) {
    File file = null;

    File packageJsonFile = new File(packageDir, "package.json");
    if (packageJsonFile.isFile()) {
      // package.json is read through the virtual file system; if no VirtualFile is found, no bin
      // path is used and only the fallback can apply.
      VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(packageJsonFile);
      String binPath = vf != null
                       ? PackageJsonData.getOrCreate(vf).getBinPath(executableName)
                       : null;
      file = binPath != null ? new File(packageDir, binPath) : null;
      if (file != null) {
        // resolve relative segments of the bin path from package.json
        file = file.toPath().normalize().toFile();
      }
    }

    // The fallback applies when package.json is missing, declares no bin for this name, or its bin
    // entry is not an existing file.
    if ((file == null || !file.isFile()) && failoverBinRelativePath != null) {
      file = new File(packageDir, failoverBinRelativePath);
    }

    // Even the fallback must be an existing regular file; otherwise the result is null.
    return file != null && file.isFile() ? file : null;
  }
}
