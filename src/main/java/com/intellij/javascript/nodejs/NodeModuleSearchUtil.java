/*
 * Finds Node.js packages and files on disk for code completion and for resolving required module
 * names. Search starts in the node_modules folders of the requester's directory and its ancestors.
 * It then tries web or Java resource roots, and then global or NODE_PATH-style folders, with the
 * nearer source taking precedence. Completion methods gather candidates into a caller-supplied
 * list or name-keyed map, while resolution methods return the first ResolvedModuleInfo found.
 * Helpers read package.json to pick a package's main file, find the package root above a file
 * inside node_modules, and parse scoped names such as "@scope/name".
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.PairProcessor;
import com.intellij.util.PlatformUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;

public class NodeModuleSearchUtil {
  /**
   * Folder name matched when looking for content-root node_modules folders, when finding the
   * package root above a file, and when finding an ancestor library folder.
   */
  private static final String NODE_MODULES = "node_modules";
  /**
   * Loadable extensions, listed in order. canLoadFile compares each entry with "." plus the file's
   * last extension, so "x.d.ts" matches through ".ts". canLoadDirectory tries "index" plus each
   * entry in this order.
   */
  public static final String[] FILE_EXTENSIONS_IN_ORDER = {".coffee", ".d.ts", ".ts", ".tsx", ".js.flow", ".js", ".jsx", ".json", ".node"};

  /**
   * Static helpers only, so no instances are created.
   */
  private NodeModuleSearchUtil() {
  }


  /**
   * @see #findModulesWithName(List, String, VirtualFile, boolean, NodeJsInterpreter)
   */
  public static void findModulesWithName(@NotNull List<? super CompletionModuleInfo> modules,
                                         @NotNull String moduleName,
                                         @Nullable VirtualFile requester,
                                         @Nullable NodeJsInterpreter interpreter) {
    // Without a requester there is no directory to walk up from, so only the global folder of the
    // interpreter is searched.
    if (requester != null) {
      findModulesWithNameFromNodeModulesDir(modules, requester, moduleName);
    }
    findGloballyInstalledModules(modules, moduleName, interpreter);
  }

  /**
   * @deprecated use {@link #findModulesWithName(List, String, VirtualFile, NodeJsInterpreter)}
   */
  @Deprecated
  public static void findModulesWithName(@NotNull List<? super CompletionModuleInfo> modules,
                                         @NotNull String moduleName,
                                         @Nullable VirtualFile requester,
                                         boolean includeGloballyInstalled,
                                         @Nullable NodeJsInterpreter interpreter) {
    // The includeGloballyInstalled flag is not forwarded, so the global folder is searched
    // whatever its value.
    findModulesWithName(modules, moduleName, requester, interpreter);
  }


  public static void findModulesByNameInContentRoots(@NotNull final List<? super CompletionModuleInfo> modules,
                                                     @NotNull final String moduleName,
                                                     @NotNull final Project project) {
    // Module and content-root models and the VFS are read here, so the whole scan runs inside one
    // read action.
    ReadAction.run(() -> {
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          // Only a node_modules folder placed directly under each content root is looked at, not
          // nested ones.
          VirtualFile nodeModulesDir = contentRoot.findChild(NODE_MODULES);
          // isDirectory also rejects a null or invalid child, so a missing folder is skipped
          // quietly.
          if (isDirectory(nodeModulesDir)) {
            findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
          }
        }
      }
    });
  }


  public static void findGloballyInstalledModules(@NotNull final List<? super CompletionModuleInfo> modules,
                                                  @NotNull final String moduleName,
                                                  @Nullable NodeJsInterpreter interpreter) {
    // Only a local interpreter supplies a global modules folder. When tryCast yields null,
    // globalNodeModulesDir stays null and nothing is added.
    NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    final VirtualFile globalNodeModulesDir = localInterpreter != null ? localInterpreter.getGlobalNodeModulesVirtualDir() : null;
    if (globalNodeModulesDir != null) {
      // withRefresh is true here, so a global package installed after the VFS was last synced can
      // still be found.
      ReadAction.run(() -> findModuleWithNameInDirectory(modules, globalNodeModulesDir, ModuleType.GLOBAL_FOLDER, moduleName, true));
    }
  }

  private static void findModulesWithNameFromNodeModulesDir(@NotNull final List<? super CompletionModuleInfo> modules,
                                                            @NotNull final VirtualFile requester,
                                                            @NotNull final String moduleName) {
    // The project is null, so the walk is not bounded by content roots and goes up to the file
    // system root. Every node_modules folder on the way is searched because the processor returns
    // true.
    processUpNodeModulesDirs(null, requester, nodeModulesDir -> {
      findModuleWithNameInDirectory(modules, nodeModulesDir, ModuleType.NODE_MODULES_DIR, moduleName);
      return true;
    });
  }

  public static boolean findModuleWithNameInDirectory(@NotNull List<? super CompletionModuleInfo> modules,
                                                      @NotNull VirtualFile dir,
                                                      @NotNull ModuleType moduleType,
                                                      @NotNull String moduleName) {
    return findModuleWithNameInDirectory(modules, dir, moduleType, moduleName, false);
  }

  public static boolean findModuleWithNameInDirectory(@NotNull List<? super CompletionModuleInfo> modules,
                                                      @NotNull VirtualFile dir,
                                                      @NotNull ModuleType moduleType,
                                                      @NotNull String moduleName,
                                                      boolean withRefresh) {
    // moduleName is a relative path, so a scoped name like "@scope/pkg" reaches the package folder
    // two levels down.
    VirtualFile file = dir.findFileByRelativePath(moduleName);
    // A disk refresh is attempted only when refresh was asked for, the lookup missed, and the
    // caller is on the dispatch thread.
    if (withRefresh && file == null && dir instanceof NewVirtualFile && ApplicationManager.getApplication().isDispatchThread()) {
      file = ((NewVirtualFile)dir).refreshAndFindChild(moduleName);
    }
    if (file != null) {
      boolean ok = canLoad(file);
      if (ok) {
        // The reported name is the last path segment, not the requested name. For example
        // "@scope/pkg" yields "pkg", and a file "util.js" yields "util".
        String name;
        if (file.isDirectory()) {
          name = file.getName();
        }
        else {
          name = file.getNameWithoutExtension();
        }
        // The list is not checked for duplicates, so the same name can be added once per searched
        // folder.
        modules.add(new CompletionModuleInfo(name, file, moduleType));
        // The return value tells the caller whether this one folder contributed an entry.
        return true;
      }
    }
    return false;
  }

  /**
   * Collects node modules in some arbitrary order from following sources:
   * 1) node_modules dirs located in the requester's directory and its ancestors.
   * 2) resource roots from WebResourcesPathsConfiguration and java resources
   * 3) global node modules dirs from NodeSettings param
   */
  @NotNull
  public static Collection<CompletionModuleInfo> collectVisibleNodeModules(@NotNull Map<String, CompletionModuleInfo> modules,
                                                                           @NotNull Project project,
                                                                           @Nullable VirtualFile requester,
                                                                           @Nullable NodeSettings nodeSettings) {
    // The map is keyed by module name and each collector skips keys already present. The nearest
    // node_modules entries therefore win over resource roots, which win over global folders. The
    // returned collection is the values view of the caller's own map.
    if (requester != null) {
      collectModulesFromNodeModulesDir(modules, project, requester);
    }
    if (requester != null) {
      collectModulesFromResourceRoots(modules, project, requester);
    }
    if (nodeSettings != null) {
      collectModulesFromGlobalFolders(modules, nodeSettings.getGlobalFolders());
    }
    return modules.values();
  }


  private static void collectModulesFromResourceRoots(@NotNull Map<String, CompletionModuleInfo> modules,
                                                      @NotNull Project project,
                                                      @Nullable VirtualFile requester) {
    // Web resource directories are scanned before Java resource roots, so on a name clash the web
    // entry is kept.
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(project);
    if (pathsConfiguration != null) {
      List<VirtualFile> directories = pathsConfiguration.getResourceDirectories();
      collectModulesInDirectories(directories, modules, ModuleType.RESOURCE_ROOT);
    }
    if (requester != null) {
      List<VirtualFile> resourceRoots = getJavaResourceRoots(project, requester);
      collectModulesInDirectories(resourceRoots, modules, ModuleType.RESOURCE_ROOT);
    }
  }

  private static void collectModulesFromNodeModulesDir(@NotNull Map<String, CompletionModuleInfo> modules,
                                                       @NotNull Project project,
                                                       @NotNull VirtualFile requester) {
    // Dependencies accumulate while walking up. A node_modules folder is filtered by the names
    // declared in the package.json files seen at its own level and at every level below it.
    Set<String> dependencies = new HashSet<>();
    // The project is passed, so the walk stops at the first ancestor that has no content root.
    processUpNodeModulesDirsAndPackageJsonFiles(project, requester, true, (nodeModulesDir, packageJsonFile) -> {
      if (packageJsonFile != null) {
        // The package.json is handled before the node_modules folder of the same directory. Its
        // own dependencies are therefore already in the set when that folder is scanned.
        dependencies.addAll(PackageJsonData.getOrCreate(packageJsonFile).getAllDependencies());
      }
      if (nodeModulesDir != null) {
        collectModulesInDirectory(nodeModulesDir, modules, ModuleType.NODE_MODULES_DIR, dependencies);
      }
      return true;
    });
  }

  private static void collectModulesFromGlobalFolders(@NotNull Map<String, CompletionModuleInfo> modules,
                                                      @NotNull List<? extends VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      // Global folders that were deleted or are not directories are skipped rather than
      // enumerated.
      if (dir.isValid() && dir.isDirectory()) {
        collectModulesInDirectory(dir, modules, ModuleType.GLOBAL_FOLDER, null);
      }
    }
  }

  private static void collectModulesInDirectories(@NotNull List<? extends VirtualFile> directories,
                                                  @NotNull Map<String, CompletionModuleInfo> modules,
                                                  @NotNull ModuleType moduleType) {
    for (VirtualFile directory : directories) {
      if (directory.isDirectory() && directory.isValid()) {
        collectModulesInDirectory(directory, modules, moduleType, null);
      }
    }
  }

  /**
   * @param dependencies set of dependencies (may be null)
   */
  private static void collectModulesInDirectory(@NotNull VirtualFile dir,
                                                @NotNull Map<String, CompletionModuleInfo> modules,
                                                @NotNull ModuleType moduleType,
                                                @Nullable Set<String> dependencies) {
    // A node_modules folder with a package.json reachable from it lists only declared
    // dependencies, not every child folder. The given set is used when present, otherwise that
    // package.json's own dependencies.
    if (NodeModulesDirectoryManager.isNodeModulesDir(dir)) {
      VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(dir);
      if (packageJson != null && packageJson.isValid()) {
        Set<String> deps = dependencies == null ? PackageJsonData.getOrCreate(packageJson).getAllDependencies() : dependencies;
        for (String dependency : deps) {
          // A dependency name may be scoped, such as "@scope/x", so it is looked up as a relative
          // path. Declared but uninstalled packages are skipped because no directory is found.
          VirtualFile moduleDir = dir.findFileByRelativePath(dependency);
          if (moduleDir != null && moduleDir.isDirectory() && moduleDir.isValid() && !modules.containsKey(dependency)) {
            modules.put(dependency, new CompletionModuleInfo(dependency, moduleDir, moduleType));
          }
        }
        // Returning here means undeclared packages in this folder are never offered.
        return;
      }
    }

    // Fallback when there is no usable package.json: every loadable child becomes a candidate.
    VirtualFile[] children = VfsUtil.getChildren(dir);
    for (VirtualFile child : children) {
      String childName = child.getName();
      // Scope folders (names starting with '@') are opened one level deeper. A folder "@babel"
      // holding "core" yields the key "@babel/core".
      if (isScopeDir(child)) {
        for (VirtualFile grandChild : child.getChildren()) {
          if (canLoad(grandChild)) {
            String moduleName = childName + "/" + getModuleName(grandChild);
            // The first source to register a name keeps it, which keeps the precedence set up by
            // collectVisibleNodeModules.
            if (!modules.containsKey(moduleName)) {
              modules.put(moduleName, new CompletionModuleInfo(moduleName, grandChild, moduleType));
            }
          }
        }
      }
      else {
        if (canLoad(child)) {
          String moduleName = getModuleName(child);
          if (!modules.containsKey(moduleName)) {
            modules.put(moduleName, new CompletionModuleInfo(moduleName, child, moduleType));
          }
        }
      }
    }
  }

  private static String getModuleName(@NotNull VirtualFile fileOrDir) {
    // Directories keep their full name, while files lose their last extension. For example
    // "app.js" becomes "app" and "types.d.ts" becomes "types.d".
    return fileOrDir.isDirectory() ? fileOrDir.getName() : fileOrDir.getNameWithoutExtension();
  }

  /**
   * Directories need package.json or an index file, and files need a known extension.
   */
  private static boolean canLoad(@NotNull VirtualFile fileOrDir) {
    if (fileOrDir.isDirectory()) {
      return canLoadDirectory(fileOrDir);
    }
    else {
      return canLoadFile(fileOrDir);
    }
  }

  public static boolean canLoadFile(@NotNull VirtualFile file) {
    String ext = file.getExtension();
    // Files with no extension, such as a bare "README", are never loadable.
    if (ext == null) return false;
    for (String expectedExt : FILE_EXTENSIONS_IN_ORDER) {
      // These two checks together mean expectedExt equals "." plus ext. For example ext "js"
      // passes for ".js" but not for ".json" or ".js.flow".
      if (expectedExt.endsWith(ext) && (ext.length() + 1) == expectedExt.length()) {
        return true;
      }
    }
    return false;
  }

  public static boolean canLoadDirectory(@NotNull VirtualFile dir) {
    VirtualFile packageJson = dir.findChild("package.json");
    // Any valid package.json file is enough, whatever its contents.
    if (isFile(packageJson)) return true;
    for (String ext : FILE_EXTENSIONS_IN_ORDER) {
      // Checks index.coffee, index.d.ts, index.ts and the rest in array order, and stops at the
      // first existing file.
      VirtualFile child = dir.findChild("index" + ext);
      if (isFile(child)) {
        return true;
      }
    }
    return false;
  }


  @Nullable
  public static ResolvedModuleInfo resolveModule(@NotNull String requiredModuleName,
                                                 @Nullable VirtualFile requester,
                                                 @Nullable NodeSettings nodeSettings,
                                                 @NotNull List<? extends VirtualFile> nodePathFolders,
                                                 boolean respectResourceRoots,
                                                 @Nullable Project project) {
    // Sources are tried in a fixed order and the first non-null result wins. The order is ancestor
    // node_modules, resource roots, the given nodePathFolders, and finally the global folders from
    // nodeSettings.
    ResolvedModuleInfo info = null;

    if (requester != null) {
      info = NodeModuleSearchUtil.resolveModuleFromNodeModulesDir(requester, requiredModuleName,
                                                                  NodeModuleDirectorySearchProcessor.PROCESSOR);
    }
    // Resource roots need both the flag and a project, because the root configuration is looked up
    // per project.
    if (info == null && respectResourceRoots && project != null) {
      info = NodeModuleSearchUtil.resolveModuleFromResourceRoots(project, requiredModuleName, requester);
    }
    if (info == null) {
      info = NodeModuleSearchUtil.resolveModuleFromGlobalFolders(requiredModuleName, nodePathFolders);
    }
    if (info == null && nodeSettings != null) {
      info = NodeModuleSearchUtil.resolveModuleFromGlobalFolders(requiredModuleName, nodeSettings.getGlobalFolders());
    }
    return info;
  }


  @Nullable
  public static ResolvedModuleInfo resolveModuleFromNodeModulesDir(@NotNull final VirtualFile requester,
                                                                   @NotNull final String requiredModuleName,
                                                                   @NotNull NodeModuleDirectorySearchProcessor processor) {
    // A Ref carries the result out of the lambda, whose return value only controls whether the
    // walk continues.
    final Ref<ResolvedModuleInfo> resolveRef = Ref.create();
    processUpNodeModulesDirs(null, requester, nodeModulesDir -> {
      ResolvedModuleInfo info = processor.doResolveModule(null, ModuleType.NODE_MODULES_DIR, nodeModulesDir, requiredModuleName, true, true);
      if (info != null) {
        resolveRef.set(info);
        // Returning false stops the walk, so the nearest node_modules folder that resolves the
        // name wins.
        return false;
      }
      return true;
    });
    return resolveRef.get();
  }

  @Nullable
  private static ResolvedModuleInfo resolveModuleFromResourceRoots(@NotNull Project project,
                                                                   @NotNull String requiredModuleName,
                                                                   @Nullable VirtualFile requester) {
    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(project);
    ResolvedModuleInfo info = null;
    // Web resource directories are preferred. Java resource roots are consulted only when they
    // yield nothing and a requester is known.
    if (pathsConfiguration != null) {
      List<VirtualFile> directories = pathsConfiguration.getResourceDirectories();
      info = resolveModuleInResourceRoots(requiredModuleName, directories);
    }
    if (info == null && requester != null) {
      List<VirtualFile> resourceRoots = getJavaResourceRoots(project, requester);
      info = resolveModuleInResourceRoots(requiredModuleName, resourceRoots);
    }
    return info;
  }

  @NotNull
  private static List<VirtualFile> getJavaResourceRoots(@NotNull Project project, @NotNull VirtualFile requester) {
    // Java resource roots are read only in IntelliJ IDEA Ultimate. Other IDEs get an empty list,
    // so this source adds nothing there.
    if (!PlatformUtils.isIdeaUltimate()) {
      return Collections.emptyList();
    }

    ProjectFileIndex index = ProjectFileIndex.getInstance(project);
    // Resource roots come from the module that owns the requester. A file that belongs to no
    // module gets an empty list.
    Module module = index.getModuleForFile(requester, false);
    if (module != null) {
      ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
      List<VirtualFile> sourceRoots = moduleRootManager.getSourceRoots(JavaResourceRootType.RESOURCE);
      return sourceRoots;
    }
    return Collections.emptyList();
  }

  @Nullable
  private static ResolvedModuleInfo resolveModuleInResourceRoots(@NotNull String requiredModuleName,
                                                                 @NotNull List<? extends VirtualFile> resourceRoots) {
    if (resourceRoots.isEmpty()) {
      return null;
    }
    for (VirtualFile rootDir : resourceRoots) {
      // Each root is treated as a resource-root base, and the first root that resolves the name
      // ends the search.
      ResolvedModuleInfo info = NodeModuleSearchUtil.doResolveModule(null, ModuleType.RESOURCE_ROOT, rootDir,
                                                                     requiredModuleName, true, true);
      if (info != null) {
        return info;
      }
    }
    return null;
  }


  public static void processUpNodeModulesDirs(@Nullable Project project,
                                              @NotNull VirtualFile requester,
                                              @NotNull Processor<? super VirtualFile> nodeModulesDirProcessor) {
    // With includePackageJsonFiles false, the pair processor is called only when a node_modules
    // folder was found. requireNonNull therefore holds and simply narrows the type.
    processUpNodeModulesDirsAndPackageJsonFiles(project, requester, false, (nodeModulesDir, packageJsonFile) ->
      nodeModulesDirProcessor.process(Objects.requireNonNull(nodeModulesDir)));
  }

  private static void processUpNodeModulesDirsAndPackageJsonFiles(@Nullable Project project,
                                                                  @NotNull VirtualFile requester,
                                                                  boolean includePackageJsonFiles,
                                                                  @NotNull PairProcessor<? super VirtualFile, ? super VirtualFile> processor) {
    // A requester file starts the walk from its parent folder, and a requester folder starts from
    // itself.
    VirtualFile dir = requester.isDirectory() ? requester : requester.getParent();
    ProjectFileIndex index = project == null ? null : ProjectFileIndex.getInstance(project);
    // Without a project the walk runs to the root. With a project it stops at the first directory
    // outside every content root.
    while (dir != null && (index == null || index.getContentRootForFile(dir, false) != null)) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findChildNodeModulesDir(dir);
      VirtualFile packageJsonFile = includePackageJsonFiles ? PackageJsonUtil.findChildPackageJsonFile(dir) : null;
      // Directories that have neither entry are skipped without calling the processor.
      if (nodeModulesDir != null || packageJsonFile != null) {
        // A false result ends the walk early. The resolvers use this to stop at the first hit.
        boolean continueIteration = processor.process(nodeModulesDir, packageJsonFile);
        if (!continueIteration) {
          break;
        }
      }
      dir = dir.getParent();
    }
  }

  @Nullable
  private static ResolvedModuleInfo resolveModuleFromGlobalFolders(@NotNull String requiredModuleName,
                                                                   @NotNull List<? extends VirtualFile> globalFolders) {
    for (VirtualFile dir : globalFolders) {
      // Invalid or non-directory entries are skipped, so deleted folders in the list are harmless.
      if (dir.isValid() && dir.isDirectory()) {
        ResolvedModuleInfo info = NodeModuleSearchUtil.doResolveModule(null, ModuleType.GLOBAL_FOLDER, dir, requiredModuleName, true, true);
        if (info != null) {
          return info;
        }
      }
    }
    return null;
  }

  @Nullable
  public static ResolvedModuleInfo resolveModuleByExactPath(@NotNull VirtualFile baseDir, @NotNull String requiredModuleName) {
    // Resolves relative to baseDir alone, tagged EXACT_PATH, with no ancestor or global search.
    return doResolveModule(null, ModuleType.EXACT_PATH, baseDir, requiredModuleName, true, true);
  }

  @Nullable
  private static ResolvedModuleInfo doResolveModule(@Nullable VirtualFile moduleSourceRoot,
                                                    @NotNull ModuleType type,
                                                    @NotNull VirtualFile baseDir,
                                                    @NotNull String requiredModuleName,
                                                    boolean resolveDirectory,
                                                    boolean respectPackageJson) {
    // Every resolution path in this class funnels through the shared processor, with no module
    // source root and with directory and package.json resolution enabled.
    return NodeModuleDirectorySearchProcessor.PROCESSOR.doResolveModule(moduleSourceRoot, type, baseDir, requiredModuleName, resolveDirectory,
                                                                        respectPackageJson);
  }


  @NotNull
  public static Pair<Boolean, ModuleMainFiles> findMainModuleInPackage(@NotNull VirtualFile dir) {
    // The Boolean in the result tells whether the main files came from package.json fields (true)
    // or from the index fallback (false).
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(dir);

    if (packageJson != null) {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
      VirtualFile mainModule = findMainModuleByPath(dir, data.getMain());
      VirtualFile mainJsNextModule = findMainModuleByPath(dir, data.getJsNextMain());

      // Either field is enough. The one that did not resolve stays null in the result.
      if (mainModule != null || mainJsNextModule != null) {
        return Pair.create(true, new ModuleMainFiles(mainJsNextModule, mainModule));
      }
    }

    // Fallback when package.json is missing or its fields resolve to nothing: index.js is tried
    // first, then index.node. Both slots get the same candidate, which may be null.
    VirtualFile candidate = dir.findChild("index.js");
    if (candidate == null) {
      candidate = dir.findChild("index.node");
    }
    return Pair.create(false, new ModuleMainFiles(candidate, candidate));
  }

  @Nullable
  public static VirtualFile findMainModuleByPath(@NotNull VirtualFile dir, @Nullable String main) {
    if (main != null) {
      // A leading "./" is dropped so the rest splits into plain path segments. For example
      // "./lib/main" becomes ["lib", "main"].
      main = main.startsWith("./") ? main.substring(2) : main;
      String[] parts = main.split("/");
      VirtualFile file = VfsUtil.findRelativeFile(dir, parts);
      // Extensions are guessed only when the last segment has no dot. "lib/main" then tries
      // "lib/main", "lib/main.js" and "lib/main.node", while "dist/app.min" is tried only as
      // written.
      if (file == null && parts.length > 0 && !parts[parts.length - 1].contains(".")) {
        String withoutExtension = parts[parts.length - 1];
        parts[parts.length - 1] = withoutExtension + ".js";
        file = VfsUtil.findRelativeFile(dir, parts);
        if (file == null) {
          parts[parts.length - 1] = withoutExtension + ".node";
          file = VfsUtil.findRelativeFile(dir, parts);
        }
      }
      return file;
    }
    return null;
  }

  @NotNull
  public static Collection<VirtualFile> getCommonJSReExportForModule(@NotNull Project project, @NotNull VirtualFile mainModule) {
    // Files with no PSI, such as binary or unknown files, give an empty collection.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(mainModule);
    if (psiFile == null) return ContainerUtil.emptyList();

    // The result is cached on the PSI file and recomputed when the JS type invalidation dependency
    // changes, so repeated calls do not re-resolve.
    return CachedValuesManager.getCachedValue(psiFile, () -> {
      String export = CommonJSUtil.getCommonJSReExport(psiFile);
      // A module without a CommonJS re-export caches an empty list under the same dependency.
      if (StringUtil.isEmpty(export)) {
        return CachedValueProvider.Result.create(ContainerUtil.emptyList(), JSTypeUtils.getTypeInvalidationDependency());
      }

      Collection<PsiElement> resolved = JSFileReferencesUtil.resolveModuleReference(psiFile, export);
      // Resolved elements that have no backing virtual file are dropped.
      List<VirtualFile> files = StreamEx.of(resolved).map(el -> PsiUtilCore.getVirtualFile(el)).nonNull().toList();
      return CachedValueProvider.Result.create(files, JSTypeUtils.getTypeInvalidationDependency());
    });
  }


  @Contract(value = "null -> false", pure = true)
  static boolean isFile(@Nullable VirtualFile file) {
    // A null, deleted or directory entry counts as not a file.
    return file != null && file.isValid() && !file.isDirectory();
  }

  @Contract(value = "null -> false", pure = true)
  private static boolean isDirectory(@Nullable VirtualFile dir) {
    return dir != null && dir.isValid() && dir.isDirectory();
  }

  @Nullable
  public static VirtualFile findAncestorNodeModulesDir(@NotNull VirtualFile fileOrDir) {
    // Finds the nearest enclosing folder named node_modules, through the shared library-folder
    // helper.
    return JSLibraryUtil.findAncestorLibraryDir(fileOrDir, NODE_MODULES);
  }

  @Nullable
  public static VirtualFile findDependencyRoot(@NotNull VirtualFile fileOrDir) {
    VirtualFile pkg = fileOrDir;
    VirtualFile scope = fileOrDir;
    // Walks up and tracks the current folder (scope) and its child on the path (pkg) until the
    // parent is named node_modules. For "node_modules/@babel/core/lib/a.js" this stops at
    // "@babel", a scope folder, and returns "core". For "node_modules/lodash/x.js" it returns
    // "lodash".
    while (scope != null) {
      VirtualFile parent = scope.getParent();
      if (parent != null && parent.isDirectory() && StringUtil.equals(NODE_MODULES, parent.getNameSequence())) {
        // When fileOrDir is itself a scope folder directly under node_modules, pkg still equals
        // scope, so the scope folder is returned.
        return isScopeDir(scope) ? pkg : scope;
      }
      pkg = scope;
      scope = parent;
    }
    // Null means no ancestor, including fileOrDir itself, sits directly in a node_modules folder.
    return null;
  }

  public static boolean isScopeDir(@Nullable VirtualFile dir) {
    // Only directories qualify, so a file whose name starts with '@' is not a scope.
    return dir != null && dir.isDirectory() && isScopeDirName(dir.getNameSequence());
  }

  public static boolean isScopeDirName(@NotNull CharSequence dirName) {
    return StringUtil.startsWithChar(dirName, '@');
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isScopedPackageName(@Nullable String packageName) {
    // Needs both the '@' prefix and a slash. "@types/node" qualifies, while "@types" and
    // "types/node" do not.
    return packageName != null && StringUtil.startsWithChar(packageName, '@') && StringUtil.containsChar(packageName, '/');
  }

  @Nullable
  public static String getScopeByPackageName(@NotNull String packageName) {
    if (StringUtil.startsWithChar(packageName, '@')) {
      // The search starts after the '@'. "@types/node" gives slash index 6 and the scope "@types",
      // while "@types" alone returns null.
      int slashInd = packageName.indexOf('/', 1);
      if (slashInd > 0) {
        return packageName.substring(0, slashInd);
      }
    }
    return null;
  }

  public static boolean isFileModuleRequired(@NotNull String requiredModuleName) {
    // Only absolute and dot-relative paths count as file requires. "./util", "../x" and "/abs"
    // match, but "lodash", "." and "..", which have no trailing slash, do not.
    return requiredModuleName.startsWith("/") || requiredModuleName.startsWith("./") || requiredModuleName.startsWith("../");
  }

  /**
   * Holds the resolved main and jsnext:main files of a package, either of which may be null.
   */
  public static class ModuleMainFiles {
    @Nullable
    private final VirtualFile myMain;
    @Nullable
    private final VirtualFile myJsNextMain;

    /**
     * The argument order is jsNextMain first, then main, which is the reverse of the field order.
     */
    public ModuleMainFiles(@Nullable VirtualFile jsNextMain, @Nullable VirtualFile main) {

      myMain = main;
      myJsNextMain = jsNextMain;
    }

    @Nullable
    public VirtualFile getMain() {
      return myMain;
    }

    @Nullable
    public VirtualFile getJsNextMain() {
      return myJsNextMain;
    }

    @NotNull
    public Collection<VirtualFile> getFiles() {
      // jsnext:main comes first and nulls are dropped. With the index fallback both slots hold the
      // same file, so it appears twice.
      return StreamEx.of(myJsNextMain, myMain).nonNull().toList();
    }
  }
}
