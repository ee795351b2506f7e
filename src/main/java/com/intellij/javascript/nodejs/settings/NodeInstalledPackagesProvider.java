/*
 * Collects the Node packages installed under a project directory's node_modules and in the
 * interpreter's global node_modules, giving one entry per package name. listInstalledPackages
 * scans the local directory first and then the global one, and both scans feed
 * addPackagesFromDirectory. That method walks top-level and scoped (@scope/name) subdirectories
 * and hands each one to tryAdd. tryAdd keeps only directories that look loadable, filters local
 * ones against package.json dependencies when that file exists, and never overwrites a name
 * already in the shared map, so local packages shadow global ones.
 */
package com.intellij.javascript.nodejs.settings;

import com.google.common.collect.Maps;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInstalledPackagesProvider {

  /**
   * Shared instance with no state of its own; every helper below is static.
   */
  private static final NodeInstalledPackagesProvider INSTANCE = new NodeInstalledPackagesProvider();
  /**
   * A directory without package.json still counts as a package if it holds an index file with one
   * of these suffixes, checked in this order.
   */
  private static final String[] FILE_EXTENSIONS = {".js", ".coffee", ".json", ".node"};

  @NotNull
  public static NodeInstalledPackagesProvider getInstance() {
    return INSTANCE;
  }

  @NotNull
  public Collection<NodeInstalledPackage> listInstalledPackages(@Nullable File currentDir, @Nullable NodeJsLocalInterpreter interpreter) {
    Map<String, NodeInstalledPackage> packageByNameMap = Maps.newHashMap();

    if (currentDir != null) {
      addPackagesFromNodeModulesDir(packageByNameMap, currentDir);
    }
    if (interpreter != null) {
      addGloballyInstalledPackages(packageByNameMap, interpreter);
    }

    // The map is filled local-first, which decides precedence for duplicate names; this is the
    // HashMap's values view, so callers get no stable order.
    return packageByNameMap.values();
  }

  private static void addGloballyInstalledPackages(@NotNull Map<String, NodeInstalledPackage> packageByNameMap,
                                                   @NotNull NodeJsLocalInterpreter interpreter) {
    VirtualFile globalNodeModulesVirtualDir = interpreter.getGlobalNodeModulesVirtualDir();
    // An absent or invalidated virtual directory means there is no global location to scan, and
    // the map is left unchanged.
    if (globalNodeModulesVirtualDir == null || !globalNodeModulesVirtualDir.isValid()) {
      return;
    }
    File nodeModules = new File(globalNodeModulesVirtualDir.getPath());
    // Global packages get no PackageJsonData, so no dependency list filters them.
    addPackagesFromDirectory(nodeModules, packageByNameMap, true, null);
  }

  private static void addPackagesFromNodeModulesDir(@NotNull Map<String, NodeInstalledPackage> packageByNameMap, @NotNull File currentDir) {
    File nodeModuleDir = new File(currentDir, "node_modules");
    // Without currentDir/node_modules nothing local is added, even if package.json exists.
    if (!nodeModuleDir.isDirectory()) {
      return;
    }
    File packageJsonFile = new File(currentDir, "package.json");
    VirtualFile packageJsonVirtualFile;
    // The dependency filter applies only when package.json exists on disk and the local file
    // system resolves it to a VirtualFile; otherwise every loadable package in node_modules is
    // listed.
    if (packageJsonFile.isFile() && (packageJsonVirtualFile = LocalFileSystem.getInstance().findFileByIoFile(packageJsonFile)) != null) {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJsonVirtualFile);
      addPackagesFromDirectory(nodeModuleDir, packageByNameMap, false, data);
    }
    else {
      addPackagesFromDirectory(nodeModuleDir, packageByNameMap, false, null);
    }
  }

  private static void addPackagesFromDirectory(@NotNull File nodeModuleDir,
                                               @NotNull Map<String, NodeInstalledPackage> packageByNameMap,
                                               boolean global,
                                               @Nullable PackageJsonData data) {
    // listFiles yields null for a non-directory or an I/O error, and that is replaced by an empty
    // array so the loop does nothing.
    for (File individualDir : ObjectUtils.notNull(nodeModuleDir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY)) {
      if (individualDir.isDirectory()) {
        // The scope directory itself is also offered here and is added only if it passes
        // canLoadDirectory.
        tryAdd(individualDir, individualDir.getName(), packageByNameMap, global, data);
        // scoped packages (@scope/name) live one level deeper
        if (individualDir.getName().startsWith("@")) {
          for (File scopedDir : ObjectUtils.notNull(individualDir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY)) {
            // The name joins both levels, e.g. node_modules/@types/node becomes "@types/node";
            // these entries skip the isDirectory check, but a plain file holds no package.json or
            // index file, so canLoadDirectory rejects it.
            tryAdd(scopedDir, individualDir.getName() + "/" + scopedDir.getName(), packageByNameMap, global, data);
          }
        }
      }
    }
  }

  private static void tryAdd(@NotNull File nodeModuleDir,
                             @NotNull String name,
                             @NotNull Map<String, NodeInstalledPackage> packageByNameMap,
                             boolean global,
                             @Nullable PackageJsonData data) {
    // Three gates: the directory looks like a package, the name is a dependency of any type in
    // package.json when data is given, and the name is not yet mapped, which keeps an earlier
    // local entry over a later global one.
    if (canLoadDirectory(nodeModuleDir) && (data == null || data.isDependencyOfAnyType(name)) && !packageByNameMap.containsKey(name)) {
      SemVer semver = NodePackageVersionUtil.getPackageVersion(nodeModuleDir);
      // When getPackageVersion returns null the package is still added, just with a null version
      // string.
      String versionString = semver != null ? semver.getRawVersion() : null;
      packageByNameMap.put(name, new NodeInstalledPackage(name, versionString, nodeModuleDir, global));
    }
  }

  private static boolean canLoadDirectory(@NotNull File directory) {
    // Only the directory's own name is validated, so for a scoped package just the part after the
    // slash is checked; any non-null result rejects it.
    if (NodePackageUtil.validateNpmPackageName(directory.getName()) != null) {
      return false;
    }
    File packageJson = new File(directory, "package.json");
    if (packageJson.isFile()) {
      return true;
    }
    for (String extension : FILE_EXTENSIONS) {
      File indexFile = new File(directory, "index" + extension);
      if (indexFile.isFile()) {
        return true;
      }
    }
    return false;
  }
}
