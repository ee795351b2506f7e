/*
 * Works out which files under one node_modules directory are indexed as a synthetic library: its
 * roots, its excluded roots and a filter for single files. getLibrary caches the result; a build
 * takes its roots from the dependencies declared in the owning package.json and in any registered
 * child workspace package.json, or from every visible child when no package.json is found. It then
 * adds packages reached only through typings, collects per-root exclusions and wraps everything in
 * a condition that drops files the TypeScript indexing does not want. The workspace root and child
 * workspace list are shared state read during a build, so they only take effect on the next build
 * after invalidateRoots clears the cache.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider.DependencyKind;
import com.intellij.lang.typescript.psi.TypeScriptExcludeUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModulesLibraryDirectory {
  private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);

  /**
   * Child names excluded inside every dependency root, whether the child is a file or a directory.
   */
  private static final Set<String> EXCLUDED_NAMES = ContainerUtil.newHashSet("test", "tests", "spec", "specs", "node_modules");
  /**
   * Build output folders, excluded unless the package's entry points or typings suggest they hold
   * the usable code.
   */
  private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");

  /**
   * Tool packages that are not made roots when they appear only as dev dependencies, and that are
   * never followed during the typings walk.
   */
  private static final Set<String> DEV_DEPENDENCIES_TO_EXCLUDE =
    ContainerUtil.immutableSet("typescript", "@angular/language-service", "babel-cli", "prettier");

  /**
   * When this flag is off, a symlinked direct dependency whose real location is under the
   * project's content roots is not made a root.
   */
  private static final RegistryValue INDEX_DIRECT_DEPS_SYMLINKS = Registry.get("node_modules.index.direct.dependency.symlink");

  private final Project myProject;
  private final VirtualFile myNodeModulesDir;
  private final String myLibraryName;

  /**
   * Counts builds since the last reset; a value above one means another build started while the
   * cache was empty, which is only logged.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);
  /**
   * Volatile so a library built on one thread is seen fully by others; there is no lock, so
   * parallel builds may both run and the last write wins.
   */
  private volatile SyntheticLibrary myLibrary;

  /**
   * Used as a fallback node_modules when a dependency is not found under this directory.
   */
  @Nullable private NodeModulesLibraryDirectory myWorkspaceRoot;
  /**
   * Child workspace folders whose package.json dependencies are merged into the roots of the next
   * build.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();

  public NodeModulesLibraryDirectory(@NotNull Project project,
                                     @NotNull VirtualFile nodeModulesDir,
                                     @NotNull String libraryName) {
    myProject = project;
    myNodeModulesDir = nodeModulesDir;
    myLibraryName = libraryName;
  }

  @NotNull
  public VirtualFile getNodeModulesDir() {
    return myNodeModulesDir;
  }

  public boolean isForApplicationSourceCode() {
    return NodeModulesDirectoryManager.isForApplicationSourceCode(myNodeModulesDir);
  }

  void setWorkspaceRoot(@Nullable NodeModulesLibraryDirectory workspaceRoot) {
    myWorkspaceRoot = workspaceRoot;
  }

  @NotNull
  public String getLibraryName() {
    return myLibraryName;
  }

  /**
   * Clears the cache and the build counter together, so the next getLibrary call rebuilds from
   * current files.
   */
  public void invalidateRoots() {
    myLibrary = null;
    myLibraryCalcCount.set(0);
  }

  @NotNull
  public SyntheticLibrary getLibrary() {
    // The volatile field is read once so the null check and the returned value refer to the same
    // library.
    SyntheticLibrary library = myLibrary;
    if (library == null) {
      library = createLibrary();
      myLibrary = library;
    }
    return library;
  }

  @NotNull
  private SyntheticLibrary createLibrary() {
    int calcCount = myLibraryCalcCount.incrementAndGet();
    if (calcCount > 1) {
      LOG.debug("Concurrent node_modules roots calculation: " + calcCount);
    }
    return doCreateLibrary();
  }

  @NotNull
  private SyntheticLibrary doCreateLibrary() {
    // An invalid directory yields an empty library, which is cached like any other result until
    // invalidateRoots.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptySet());
    }

    Set<VirtualFile> roots;

    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
    // Without a usable package.json every child becomes a root except those starting with "." or
    // "_", so ".bin" is skipped while a scope folder such as "@babel" is added as a whole.
    if (packageJson == null || !packageJson.isValid()) {
      roots = new HashSet<>();
      VirtualFile[] children = ObjectUtils.notNull(myNodeModulesDir.getChildren(), VirtualFile.EMPTY_ARRAY);
      for (VirtualFile child : children) {
        String name = child.getName();
        if (!name.startsWith(".") && !name.startsWith("_")) {
          roots.add(child);
        }
      }
    }
    else {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      roots = getIndexableModuleRoots(packageJsonFiles);
      NodeModulesDirectoryManager directoryManager = NodeModulesDirectoryManager.getInstance(myProject);

      // Hands each parsed package.json to the manager so it knows which data this directory
      // provides.
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        directoryManager.setProvidedPackageJsonRoots(pair.first, pair.second);
      }
    }
    // Snapshot taken before typings-only roots are added, so the file filter can tell direct
    // typings from indirect ones.
    HashSet<VirtualFile> directRoots = new HashSet<>(roots);
    Set<VirtualFile> tsOnlyRoots = collectTsOnlyRoots(roots);
    roots.addAll(tsOnlyRoots);
    Set<VirtualFile> excludedRoots = new HashSet<>();
    // Exclusions are collected for the typings-only roots as well as the direct ones.
    roots.forEach((root) -> {
      collectExcludedRoots(root, excludedRoots);
    });

    return SyntheticLibrary.newImmutableLibrary(
      roots,
      excludedRoots,
      getExcludeConditionForNonTsSources(roots, directRoots, tsOnlyRoots));
  }

  @NotNull
  private Set<VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {
    // Dev tool packages are dropped here unless some package.json needs them outside
    // devDependencies.
    Collection<String> indexableDependencies =
      ContainerUtil.filter(packageJsonFiles.getAllDependencies(), packageJsonFiles::isDependencyIndexed);

    // When an @types folder exists, the folder itself becomes a root and so does every package
    // declared by an @types package; for example, a typings package depending on "csstype" makes
    // node_modules/csstype a root.
    VirtualFile types = myNodeModulesDir.findChild("@types");
    if (types == null || !types.isDirectory() || !types.isValid()) {
      return toRootFiles(indexableDependencies);
    }
    Set<String> typesDependencies = StreamEx.of(types.getChildren())
      .filter(VirtualFile::isValid)
      .map(module -> getPackageJsonDataForDependency(findPackageJsonForDependency(module)))
      .nonNull()
      .flatMap(data -> data.getAllDependencies().stream())
      .toSet();
    Set<VirtualFile> result = new HashSet<>();
    result.addAll(toRootFiles(indexableDependencies));
    result.addAll(toRootFiles(typesDependencies));
    result.add(types);
    return result;
  }

  @NotNull
  private Set<VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
    // Names that do not resolve, or resolve to something invalid or not a directory, are dropped
    // without notice.
    return StreamEx.of(dependencies)
      .map(this::getRootForDependency)
      .nonNull()
      .filter(el -> el.isValid() && el.isDirectory())
      .toSet();
  }

  @Nullable
  private VirtualFile getRootForDependency(@NotNull String dependency) {
    // Scoped names such as "@scope/pkg" are resolved one path segment at a time.
    VirtualFile dir = findDescendantFileByRelativePath(myNodeModulesDir, dependency);
    if (dir == null || !dir.isValid() || !dir.isDirectory()) {
      // A missing local dependency is looked up in the workspace root's node_modules instead; that
      // result skips the symlink check below.
      return myWorkspaceRoot != null ? myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency) : null;
    }

    boolean index = true;

    // A symlink whose canonical target is under the content roots is left out; if the target
    // cannot be resolved the link is kept.
    if (!INDEX_DIRECT_DEPS_SYMLINKS.asBoolean() && dir.is(VFileProperty.SYMLINK)) {
      VirtualFile resolvedDir = dir.getCanonicalFile();
      if (resolvedDir != null) {
        index = !NodeModulesDirectoryManager.getInstance(myProject).isUnderContentRoots(resolvedDir);
      }
    }

    return index ? dir : null;
  }

  @Nullable
  private static VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root, @NotNull String relPath) {
    // Walks relPath segment by segment. For "@scope/pkg": indexOf from offset 1 finds "/" at 6,
    // giving "@scope" and offset 7; no further "/" follows, so the end index is 10, giving "pkg"
    // and offset 11, which ends the loop.
    VirtualFile result = root;
    int offset = 0;
    while (result != null && offset < relPath.length()) {
      int separatorInd = relPath.indexOf('/', offset + 1);
      if (separatorInd < 0) {
        separatorInd = relPath.length();
      }
      String name = relPath.substring(offset, separatorInd);
      result = result.findChild(name);
      offset = separatorInd + 1;
    }

    // Only an empty relPath leaves result equal to root, and that case is reported as not found.
    return root.equals(result) ? null : result;
  }

  /**
   * The first pass records the names of the direct packages and queues the dependencies of those
   * that ship typings; a direct root also counts as typings-only when TypeScript settings exclude
   * its JS sources. A depth-first walk then adds each transitive package that has typings.
   */
  @NotNull
  private Set<VirtualFile> collectTsOnlyRoots(@NotNull Set<VirtualFile> roots) {
    Set<VirtualFile> result = new HashSet<>();

    boolean isExcludingJSSourceEnabled = TypeScriptExcludeUtil.isExcludingJSSourcesEnabled();

    Set<String> directDependencies = new HashSet<>();
    Set<String> queuedDependencies = new HashSet<>();
    for (VirtualFile root : roots) {
      // The @types folder is not a package itself, so it has no package.json to read.
      if (NodeModuleUtil.isTypesDir(root)) {
        continue;
      }

      PackageJsonData dependency = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      if (dependency == null) {
        continue;
      }
      directDependencies.add(dependency.getName());
      if (dependency.hasTypings()) {
        queuedDependencies.addAll(dependency.getAllDependencies());
      }
      if (isExcludingJSSourceEnabled && TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
        result.add(root);
      }
    }

    // The walk starts only from queued names that are neither direct dependencies nor tool
    // packages.
    Stack<String> stack = new Stack<>();
    for (String dependency : queuedDependencies) {
      if (!directDependencies.contains(dependency) && !DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependency)) {
        stack.add(dependency);
      }
    }

    // From here the queued set is the visited set, so direct and tool packages are never pushed
    // and each name is pushed at most once.
    queuedDependencies.addAll(directDependencies);
    queuedDependencies.addAll(DEV_DEPENDENCIES_TO_EXCLUDE);

    while (!stack.isEmpty()) {
      String dependencyName = stack.pop();

      VirtualFile root = getRootForDependency(dependencyName);
      if (root == null || !root.isValid() || !root.isDirectory()) {
        continue;
      }

      PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      // A package without typings or without a name ends its branch; its own dependencies are not
      // explored.
      if (dependencyPackageJsonData == null || !dependencyPackageJsonData.hasTypings() || dependencyPackageJsonData.getName() == null) {
        continue;
      }

      // @types packages are followed for their dependencies but not added as separate roots.
      if (!dependencyPackageJsonData.getName().startsWith("@types/")) {
        result.add(root);
      }
      for (String name : dependencyPackageJsonData.getAllDependencies()) {
        if (queuedDependencies.add(name)) {
          stack.add(name);
        }
      }
    }

    return result;
  }

  @NotNull
  private static Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                           @NotNull Set<VirtualFile> directRoots,
                                                                           @NotNull Set<VirtualFile> typingRoots) {
    // True means exclude. Of directories only nested node_modules folders are excluded; a file is
    // judged by the nearest enclosing root found by walking up its parents, and a file under no
    // root is kept.
    return file -> {
      if (file.isDirectory()) {
        return NodeModulesDirectoryManager.isNodeModulesDir(file);
      }

      VirtualFile parent = file.getParent();
      while (parent != null && !allRoots.contains(parent)) {
        parent = parent.getParent();
      }
      if (parent == null) {
        return false;
      }

      // Under a typings root the allowed names depend on whether that root is also a direct
      // dependency; every other root uses the rules for direct dependencies.
      if (typingRoots.contains(parent)) {
        return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(file.getNameSequence(),
                                                                          directRoots.contains(parent)
                                                                          ? DependencyKind.DIRECT_TYPINGS
                                                                          : DependencyKind.INDIRECT_TYPINGS);
      }

      return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(file.getNameSequence(), DependencyKind.DIRECT);
    };
  }

  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  /**
   * The main package.json always comes first, then the package.json of each valid child workspace
   * that has one; each is parsed with the project preferred by ProjectLocator.
   */
  private static class PackageJsonFiles {
    private final List<Pair<VirtualFile, PackageJsonData>> myList;

    private PackageJsonFiles(@NotNull Project project,
                             @NotNull VirtualFile packageJson,
                             @NotNull List<VirtualFile> childWorkspaceRoots) {
      List<VirtualFile> packageJsonFiles = new ArrayList<>(1 + childWorkspaceRoots.size());
      packageJsonFiles.add(packageJson);
      for (VirtualFile workspaceRoot : childWorkspaceRoots) {
        if (workspaceRoot.isValid()) {
          ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
        }
      }
      myList = ContainerUtil.map(packageJsonFiles, file -> {
        PackageJsonData data = ProjectLocator.computeWithPreferredProject(file, project, () -> PackageJsonUtil.getOrCreateData(file));
        return Pair.create(file, data);
      });
    }

    @NotNull
    public Set<String> getAllDependencies() {
      if (myList.size() == 1) {
        return myList.get(0).second.getAllDependencies();
      }
      // deduplicating is only needed if there are several package jsons
      Set<String> dependencies = new HashSet<>();
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        dependencies.addAll(pair.second.getAllDependencies());
      }
      return dependencies;
    }

    // tool packages are indexed only if some package.json depends on them outside devDependencies
    public boolean isDependencyIndexed(@NotNull String dependencyName) {
      if (DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependencyName)) {
        for (Pair<VirtualFile, PackageJsonData> pair : myList) {
          // One package.json listing the tool outside devDependencies is enough to index it.
          if (pair.second.isDependencyOfAnyTypeExcludeDev(dependencyName)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }
  }

  /**
   * Children starting with "." that are directories, and any child in EXCLUDED_NAMES, are
   * excluded. A build folder stays when the main or jsnext:main entry points inside it, when the
   * package declares typings or when the root has an index.d.ts; with no package.json every build
   * folder is excluded and extra entry files are not checked.
   */
  private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<? super VirtualFile> excludedRoots) {
    VirtualFile[] children = ObjectUtils.notNull(dependency.getChildren(), VirtualFile.EMPTY_ARRAY);
    PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));

    // Child names within one directory are distinct, so the map keeps every child.
    Map<String, VirtualFile> nameByFile = ContainerUtil.map2MapNotNull(children, it -> Pair.create(it.getName(), it));
    for (Map.Entry<String, VirtualFile> entry : nameByFile.entrySet()) {
      String name = entry.getKey();
      VirtualFile child = entry.getValue();

      if (StringUtil.startsWith(name, ".") && child.isDirectory() || EXCLUDED_NAMES.contains(name)) {
        excludedRoots.add(child);
      }
      else if (BUILD_DIR_NAMES.contains(name)) {
        boolean shouldIndexDist = dependencyPackageJsonData != null &&
                                  (
                                    isMainResolvedInsideFolder(dependencyPackageJsonData, name)
                                    || dependencyPackageJsonData.hasTypings() ||
                                    nameByFile.containsKey("index.d.ts")
                                  );
        if (!shouldIndexDist) {
          excludedRoots.add(child);
        }
      }
    }

    if (dependencyPackageJsonData != null) {
      collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
    }
  }

  /**
   * jsnext:main is checked first; main is checked only when it differs, to avoid a second
   * identical test.
   */
  private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData, @NotNull String folderName) {
    String jsNextMain = packageJsonData.getJsNextMain();
    if (jsNextMain != null && startsWithFolder(jsNextMain, folderName)) {
      return true;
    }
    String main = packageJsonData.getMain();
    return main != null && !main.equals(jsNextMain) && startsWithFolder(main, folderName);
  }

  /**
   * Backslashes are normalized and a leading "./" is skipped. "./dist/index.js" against "dist"
   * sets startInd to 2, matches, and finds "/" at index 6, so it is true; "distribution/x" fails
   * because "r" follows, and plain "dist" matches by length.
   */
  private static boolean startsWithFolder(@NotNull String path, @NotNull String folderName) {
    path = FileUtil.toSystemIndependentName(path);
    int startInd = 0;
    if (path.startsWith("./")) {
      startInd += 2;
    }
    if (StringUtil.startsWith(path, startInd, folderName)) {
      if (folderName.length() + startInd == path.length()) {
        return true;
      }
      return path.charAt(startInd + folderName.length()) == '/';
    }
    return false;
  }

  /**
   * Returns null for a null file; otherwise parses with this project preferred by ProjectLocator.
   */
  @Nullable
  private PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    if (dependencyPackageJson == null) {
      return null;
    }
    return ProjectLocator.computeWithPreferredProject(
      dependencyPackageJson,
      myProject,
      () -> PackageJsonUtil.getOrCreateData(dependencyPackageJson)
    );
  }

  @Nullable
  private static VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  /**
   * Keeps the preferred entry point (jsnext:main, else main) and excludes each other entry file,
   * meaning main and the additional mains, that resolves to a different, existing, non-directory
   * file. For example, with jsnext:main "es/index.js", main "lib/index.js" and a non-empty
   * additional-mains list, lib/index.js is excluded.
   */
  private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                         @NotNull PackageJsonData dependencyPackageJsonData,
                                                         @NotNull Set<? super VirtualFile> excludedRoots) {
    Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
    if (additionalMainPaths.isEmpty()) {
      return;
    }

    String preferableMainFile = dependencyPackageJsonData.getJsNextMain();
    if (preferableMainFile == null) {
      preferableMainFile = dependencyPackageJsonData.getMain();
    }
    if (preferableMainFile == null) {
      return;
    }

    VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
    if (defaultFile == null) {
      return;
    }

    List<String> modules = new ArrayList<>(additionalMainPaths.size() + 1);
    String main = dependencyPackageJsonData.getMain();
    if (main != null) {
      modules.add(main);
    }
    modules.addAll(additionalMainPaths);

    for (String mainToExclude : modules) {
      // The name check skips the preferred entry cheaply; the resolved-file check below also
      // catches different spellings of the same file.
      if (preferableMainFile.equals(mainToExclude)) {
        continue;
      }
      if (StringUtil.isEmptyOrSpaces(mainToExclude)) {
        continue;
      }

      VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
      if (candidateFile == null || defaultFile.equals(candidateFile) || candidateFile.isDirectory()) {
        continue;
      }

      excludedRoots.add(candidateFile);
    }
  }
}
