/*
 * Finds installed copies of a Node package that may go by any of several names, each optionally
 * requiring a companion dependency. Copies are looked for in node_modules above a context file, in
 * project content roots, in the node_modules of package.json files that declare the package, among
 * the interpreter's global installs and, for "yarn", in fixed install directories. The public
 * listAvailable runs the per-name search under a read action and merges the hits into one
 * deduplicated list. Packages owned by the context directory or its ancestors come first, nearest
 * first, then other project hits, then global ones. Every package is built through createPackage.
 */
package com.intellij.javascript.nodejs.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodePackage;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageDescriptor {
  /**
   * Alternative names in caller order; the search and the hint text keep this order.
   */
  private final List<String> myPackageNames;
  /**
   * Maps a package name to another package that must be declared and installed next to it; names
   * without an entry need no companion.
   */
  private final Map<String, String> myDependencyByPackageMap;
  /**
   * Caller-supplied hint; when null, getHintText builds one from the names.
   */
  private final String myHintText;

  public NodePackageDescriptor(@NotNull String packageName) {
    this(Collections.singletonList(packageName), null);
  }

  /**
   * Varargs form; the names are copied into an immutable list, so later changes to the array are
   * not seen.
   */
  public NodePackageDescriptor(@NotNull String... packageNames) {
    this(ImmutableList.copyOf(packageNames), null);
  }

  public NodePackageDescriptor(@NotNull List<String> packageNames) {
    this(ImmutableList.copyOf(packageNames), null);
  }

  public NodePackageDescriptor(@NotNull List<String> packageNames, @Nullable String hintText) {
    this(ImmutableList.copyOf(packageNames), ImmutableMap.of(), hintText);
  }

  public NodePackageDescriptor(@NotNull final List<String> packageNames,
                               @NotNull Map<String, String> dependencyByPackageMap,
                               @Nullable String hintText) {
    myPackageNames = ImmutableList.copyOf(packageNames);
    myDependencyByPackageMap = ImmutableMap.copyOf(dependencyByPackageMap);
    myHintText = hintText;
  }

  @NotNull
  public List<String> getPackageNames() {
    return myPackageNames;
  }

  @Nullable
  public String getDependencyByPackageName(@NotNull String packageName) {
    // Returns null when the name has no companion dependency.
    return myDependencyByPackageMap.get(packageName);
  }

  @NotNull
  public NodePackage createPackage(@NotNull String path) {
    // WSL paths are checked first, so they get a WslNodePackage instead of a plain NodePackage.
    WslNodePackage wslNodePackage = WslNodePackage.createIfWslPackagePath(path);
    if (wslNodePackage != null) return wslNodePackage;
    return new NodePackage(path);
  }

  @NotNull
  public NodePackageRef createPackageRef(@NotNull String text) {
    return NodePackageRef.create(createPackage(text));
  }

  @NotNull
  public NodePackageRef dereferenceIfProjectRef(@NotNull Project project, @NotNull NodePackageRef ref) {
    // Returns the ref unchanged; a subclass may resolve project-level refs here.
    return ref;
  }

  /**
   * <strong>Note: It method uses a {@link ReadAction}.</strong>.
   */
  @NotNull
  public NodePackage findFirstDirectDependencyPackage(@NotNull Project project,
                                                      @Nullable NodeJsInterpreter interpreter,
                                                      @Nullable VirtualFile contextFileOrDirectory) {
    // When nothing is found, returns a package built from an empty path rather than null, so
    // callers always get an object.
    return ReadAction.compute(() -> {
      List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, true);
      NodePackage firstPackage = ContainerUtil.getFirstItem(packages);
      return firstPackage != null ? firstPackage : createPackage("");
    });
  }

  @NotNull
  public List<NodePackageRef> listPackageRefs(@NotNull Project project,
                                              @Nullable NodeJsInterpreter interpreter,
                                              @Nullable VirtualFile contextFileOrDirectory) {
    // Lists every copy found, not only direct dependencies inside the project.
    List<NodePackage> packages = listAvailable(project, interpreter, contextFileOrDirectory, false);
    return ContainerUtil.map(packages, pkg -> NodePackageRef.create(pkg));
  }

  @NotNull
  public final List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                               @Nullable VirtualFile contextFileOrDirectory) {
    return listAvailable(project, interpreter, contextFileOrDirectory, false);
  }

  @NotNull
  public List<NodePackage> listAvailable(@NotNull final Project project,
                                         @Nullable final NodeJsInterpreter interpreter,
                                         @Nullable final VirtualFile contextFileOrDirectory,
                                         final boolean directDependenciesInsideProject) {
    return listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject, false);
  }

  @NotNull
  public List<NodePackage> listAvailable(@NotNull final Project project,
                                         @Nullable final NodeJsInterpreter interpreter,
                                         @Nullable final VirtualFile contextFileOrDirectory,
                                         final boolean directDependenciesInsideProject,
                                         final boolean dependenciesShouldBeVisibleFromContext) {
    // Insertion-ordered sets keep discovery order. Pairs compare by package only, so a path found
    // twice keeps its first package.json.
    LinkedHashSet<NodePackageAndPackageJson> packages = new LinkedHashSet<>();
    LinkedHashSet<NodePackage> globalPackages = new LinkedHashSet<>();
    // Each name is searched in its own read action, in declared order.
    for (final String packageName : myPackageNames) {
      ReadAction.run(() -> listAvailable(packages, globalPackages, packageName, myDependencyByPackageMap.get(packageName),
                                         project, interpreter, contextFileOrDirectory, directDependenciesInsideProject,
                                         this::createPackage));
    }
    LinkedHashSet<NodePackage> result = new LinkedHashSet<>();
    if (contextFileOrDirectory != null) {
      MultiMap<VirtualFile, NodePackage> map = MultiMap.create();
      for (NodePackageAndPackageJson pkg : packages) {
        // Only pairs that recorded a package.json can be placed by directory; those found without
        // one take no part in context ordering.
        VirtualFile root = pkg.getPackageJson() != null ? pkg.getPackageJson().getParent() : null;
        if (root != null) {
          map.putValue(root, pkg.getPackage());
        }
      }
      // Walks from the context up to the root, so nearer owners come first. For a context
      // /p/a/x.js with owners /p/a and /p, the package owned by /p/a comes before the one owned by
      // /p.
      for (VirtualFile dir = contextFileOrDirectory; dir != null; dir = dir.getParent()) {
        result.addAll(map.get(dir));
      }
    }
    // When set, only packages tied to the context's ancestors and the global packages are
    // returned.
    if (!dependenciesShouldBeVisibleFromContext) {
      for (NodePackageAndPackageJson pkg : packages) {
        result.add(pkg.getPackage());
      }
    }
    // Global packages always come last; the set drops any already listed.
    result.addAll(globalPackages);
    return new ArrayList<>(result);
  }

  @Nullable
  public String getHintText() {
    // For names [a, b, c] the built text is "path to a, b or c package directory"; for one name
    // [a] it is "path to a package directory"; with no names, null is returned.
    if (myHintText != null) return myHintText;
    String pkgText;
    if (myPackageNames.size() == 1) {
      pkgText = ContainerUtil.getFirstItem(myPackageNames);
    }
    else if (myPackageNames.size() > 1) {
      pkgText = StringUtil.join(myPackageNames.subList(0, myPackageNames.size() - 1), ", ") +
                " or " + ContainerUtil.getLastItem(myPackageNames);
    }
    else {
      return null;
    }
    return "path to " + pkgText + " package directory";
  }

  /**
   * Adds project hits to packages and global hits to globalPackages for a single name.
   */
  private static void listAvailable(@NotNull Set<NodePackageAndPackageJson> packages,
                                    @NotNull Set<NodePackage> globalPackages,
                                    @NotNull String packageName,
                                    @Nullable String dependencyName,
                                    @NotNull final Project project,
                                    @Nullable NodeJsInterpreter interpreter,
                                    @Nullable VirtualFile contextFileOrDirectory,
                                    final boolean directDependenciesInsideProject,
                                    @NotNull NodePackageProducer packageProducer) {
    List<CompletionModuleInfo> modules = new ArrayList<>();
    if (contextFileOrDirectory != null) {
      // Searches the node_modules directories visible from the context file or directory.
      NodeModuleSearchUtil.findModulesWithName(modules, packageName, contextFileOrDirectory, null);
    }
    // Project-level searches are skipped for the default project; the global and yarn searches
    // below still run.
    if (!project.isDefault()) {
      NodeModuleSearchUtil.findModulesByNameInContentRoots(modules, packageName, project);
      PackageJsonFileManager packageJsonFileManager = PackageJsonFileManager.getInstance(project);
      Collection<VirtualFile> packageJsonFiles = packageJsonFileManager.getValidPackageJsonFiles();

      // Collects package.json files above a package that declares the dependency but has no local
      // copy. A copy installed under such a file is accepted later as if it were declared there.
      Set<VirtualFile> packageJsonWithInheritedDependency = new HashSet<>();
      for (VirtualFile packageJson : packageJsonFiles) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        // Skips package.json files that do not declare both the package and its companion.
        if (!isPackageAndDependencyDeclared(data, packageName, dependencyName)) continue;

        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        if (nodeModulesDir != null) {
          int countBefore = modules.size();
          NodeModuleSearchUtil.findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, packageName);
          // Nothing was added, so the package is not installed in this node_modules. The upward
          // search starts one level above the directory holding this package.json, so that same
          // file is not found again.
          if (modules.size() == countBefore) {
            // not found in currentDir, try check the parent "package.json#dependencies"
            VirtualFile parent = packageJson.getParent();
            if (parent != null) {
              parent = parent.getParent();
            }
            if (parent != null) {
              VirtualFile parentPackageJson = PackageJsonUtil.findUpPackageJson(parent);
              if (parentPackageJson != null) {
                packageJsonWithInheritedDependency.add(parentPackageJson);
              }
            }
          }
        }
      }
      ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
      for (CompletionModuleInfo module : modules) {
        VirtualFile dir = module.getVirtualFile();
        VirtualFile packageJson = null;
        if (dir != null && dir.isDirectory()) {
          boolean ok = false;
          // In direct-dependency mode, a module under a content root is kept only if the
          // package.json owning its node_modules declares it, or inherits it from a recorded
          // ancestor. Other modules, including ones outside content roots, need only the companion
          // to be installed beside them.
          if (directDependenciesInsideProject && JSLibraryUtil.getContentRootForFile(fileIndex, dir) != null) {
            VirtualFile nodeModulesDir = findNodeModulesByPackageDir(dir);
            packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
            if (packageJson != null) {
              PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
              ok = isPackageAndDependencyDeclared(data, packageName, dependencyName) ||
                   packageJsonWithInheritedDependency.contains(packageJson);
            }
          }
          else {
            ok = hasSiblingPackageInstalled(dir, dependencyName);
          }
          if (ok) {
            // packageJson stays null on the sibling-only path.
            NodePackage pkg = packageProducer.create(dir.getPath());
            packages.add(new NodePackageAndPackageJson(pkg, packageJson));
          }
        }
      }
    }

    List<CompletionModuleInfo> globalModules = new ArrayList<>();
    // Global installs for the interpreter are searched even for the default project.
    NodeModuleSearchUtil.findGloballyInstalledModules(globalModules, packageName, interpreter);
    for (CompletionModuleInfo module : globalModules) {
      VirtualFile dir = module.getVirtualFile();
      if (dir != null && dir.isDirectory() && hasSiblingPackageInstalled(dir, dependencyName)) {
        NodePackage pkg = packageProducer.create(dir.getPath());
        globalPackages.add(pkg);
      }
    }

    // Fixed yarn directories are checked only when the search is not limited to direct project
    // dependencies.
    if (!directDependenciesInsideProject && "yarn".equals(packageName)) {
      if (SystemInfo.isWindows) {
        tryAdd(globalPackages, new File("C:\\Program Files (x86)\\Yarn"), packageProducer);
        tryAdd(globalPackages, new File("C:\\Program Files\\Yarn"), packageProducer);
      }
      else {
        tryAdd(globalPackages, new File("/usr/share/yarn"), packageProducer);
        tryAdd(globalPackages, new File("/opt/local/libexec/yarn"), packageProducer);
        File cellarYarnDir = findCellarYarnDir();
        if (cellarYarnDir != null) {
          File[] versions = ObjectUtils.notNull(cellarYarnDir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY);
          for (File version : versions) {
            // Each version directory under Cellar/yarn is tried as libexec first. Only if that has
            // no package.json is the nested libexec/lib/node_modules/yarn tried.
            if (!tryAdd(globalPackages, new File(version, "libexec"), packageProducer)) {
              tryAdd(globalPackages, new File(version, "libexec/lib/node_modules/yarn"), packageProducer);
            }
          }
        }
      }
    }
  }

  private static boolean isPackageAndDependencyDeclared(@NotNull PackageJsonData data,
                                                        @NotNull String packageName,
                                                        @Nullable String dependencyName) {
    // The package must be declared in any dependency section; a null companion needs no second
    // check.
    if (!data.isDependencyOfAnyType(packageName)) return false;
    return dependencyName == null || data.isDependencyOfAnyType(dependencyName);
  }

  private static boolean hasSiblingPackageInstalled(@NotNull VirtualFile packageDir, @Nullable String siblingPackageName) {
    // With no companion required, any directory qualifies.
    if (siblingPackageName == null) return true;
    VirtualFile nodeModulesDir = findNodeModulesByPackageDir(packageDir);
    // The companion is looked up as a relative path inside the node_modules, so a scoped name such
    // as @s/x resolves through its scope directory.
    return nodeModulesDir != null && nodeModulesDir.findFileByRelativePath(siblingPackageName) != null;
  }

  @Nullable
  private static VirtualFile findNodeModulesByPackageDir(@NotNull VirtualFile dir) {
    // For /p/node_modules/pkg this returns /p/node_modules. For /p/node_modules/@s/pkg the parent
    // is a scope directory, so its parent /p/node_modules is returned. A directory itself named
    // node_modules returns its parent.
    VirtualFile parent = dir.getParent();
    if (parent == null) return null;
    CharSequence parentName = parent.getNameSequence();
    if (parent.isDirectory() && StringUtil.equals("node_modules", dir.getNameSequence())) {
      return parent;
    }
    if (NodeModuleSearchUtil.isScopeDirName(parentName)) {
      parent = parent.getParent();
    }
    return parent;
  }

  private static boolean tryAdd(@NotNull Set<NodePackage> packages,
                                @NotNull File packageDir,
                                @NotNull NodePackageProducer packageProducer) {
    // Accepts a directory only if it holds a package.json file. It returns true then even when the
    // set already held that package, which stops the caller from trying the fallback path.
    if (packageDir.isDirectory()) {
      File packageJson = new File(packageDir, "package.json");
      if (packageJson.isFile()) {
        packages.add(packageProducer.create(packageDir.getAbsolutePath()));
        return true;
      }
    }
    return false;
  }

  @Nullable
  private static File findCellarYarnDir() {
    // Checks three places in order. First, a yarn found on PATH inside a directory named bin, such
    // as /usr/local/bin/yarn, points to Cellar/yarn beside bin, here /usr/local/Cellar/yarn. Then
    // the user-home .linuxbrew tree is tried, then /usr/local; null if none exists.
    File yarnExe = PathEnvironmentVariableUtil.findInPath("yarn");
    if (yarnExe != null) {
      File bin = yarnExe.getParentFile();
      if (bin != null && bin.getName().equals("bin")) {
        File root = bin.getParentFile();
        if (root != null) {
          File yarn = new File(root, "Cellar/yarn");
          if (yarn.isDirectory()) {
            return yarn;
          }
        }
      }
    }

    File yarn = new File(SystemProperties.getUserHome(), ".linuxbrew/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }

    yarn = new File("/usr/local/Cellar/yarn");
    if (yarn.isDirectory()) {
      return yarn;
    }

    return null;
  }

  /**
   * Lets the static search build packages through the instance's createPackage, so subclass
   * overrides apply.
   */
  private interface NodePackageProducer {
    @NotNull
    NodePackage create(@NotNull String packageAbsolutePath);
  }

  /**
   * Pairs a found package with the package.json that approved it, or null when none did.
   */
  private static class NodePackageAndPackageJson {
    private final NodePackage myPackage;
    private final VirtualFile myPackageJson;

    private NodePackageAndPackageJson(@NotNull NodePackage pkg, @Nullable VirtualFile packageJson) {
      myPackage = pkg;
      myPackageJson = packageJson;
    }

    @NotNull
    private NodePackage getPackage() {
      return myPackage;
    }

    @Nullable
    private VirtualFile getPackageJson() {
      return myPackageJson;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      NodePackageAndPackageJson json = (NodePackageAndPackageJson)o;

      // Equality and hash use only the package, so the set keeps one entry per package whatever
      // package.json is attached.
      return myPackage.equals(json.myPackage);
    }

    @Override
    public int hashCode() {
      return myPackage.hashCode();
    }
  }
}
