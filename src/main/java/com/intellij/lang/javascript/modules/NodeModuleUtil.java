/*
 * Static helpers for finding Node.js package roots, node_modules directories and package names
 * around a file, and for deciding whether a resolve result is globally visible.
 * getRequireModuleInfo chooses how a require path to a file is built: files inside the main module
 * root go through getNodeModuleStructure, and other files are matched to the nearest package
 * directory sitting directly under a node_modules folder. The main module root of each PsiFile is
 * cached under ourModuleRoot and recomputed after any PSI change. Apart from that cache the class
 * holds no mutable state, and its methods can be called in any order.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.ForRequireModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleUtil {

  @NonNls
  public static final String NODE_MODULES = "node_modules";
  /**
   * Array form of NODE_MODULES, the shape findParentLibraryDirectory takes in
   * getNodeModuleStructure.
   */
  public static final String[] NODE_MODULES_ARRAY = new String[]{NODE_MODULES};

  // orders by path depth first, then by path text
  public static final Comparator<VirtualFile> VIRTUAL_FILE_COMPARATOR = (o1, o2) -> {
    String path1 = o1.getPath();
    String path2 = o2.getPath();
    // Depth is the number of slashes, so "/a/b" (two) sorts before "/a/b/c" (three), and equal
    // depths fall back to plain string order.
    int cnt1 = StringUtil.countChars(path1, '/');
    int cnt2 = StringUtil.countChars(path2, '/');
    if (cnt1 != cnt2) {
      return cnt1 - cnt2;
    }
    return path1.compareTo(path2);
  };

  /**
   * Key under which getMainModuleRoot stores its per-file cached result.
   */
  private static final Key<CachedValue<VirtualFile>> ourModuleRoot = Key.create("NodeJs.Current.Module.Root");

  public static boolean isModuleFile(@NotNull PsiFile file) {
    // Files that are not of a JavaScript file type give false, even when they are associated with
    // the Node core library.
    if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType())) {
      return NodeCoreLibraryManager.isAssociatedWithNodeCoreLibrary(file);
    }
    return false;
  }

  @Nullable
  public static VirtualFile getProjectChildModuleByName(@NotNull Project project, @NotNull VirtualFile moduleRoot, @NotNull String name) {
    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    // Fast path: if moduleRoot is the project base dir (or in unit tests), look directly in its
    // node_modules; if that folder exists, its lookup result is returned even when null, and the
    // index search is skipped.
    boolean projectScope = moduleRoot.equals(project.getBaseDir());
    if (projectScope || ApplicationManager.getApplication().isUnitTestMode()) {
      VirtualFile nodeModules = moduleRoot.findChild(NODE_MODULES);
      if (nodeModules != null) {
        return nodeModules.findChild(name);
      }
    }
    List<VirtualFile> nodeModules = new ArrayList<>(FilenameIndex.getVirtualFilesByName(project, NODE_MODULES, scope));
    if (nodeModules.isEmpty()) {
      return null;
    }
    // Sorting by path depth, then path text, makes the shallowest match win across index orderings.
    Collections.sort(nodeModules, VIRTUAL_FILE_COMPARATOR);
    for (VirtualFile root : nodeModules) {
      // getRelativePath is non-null only when the node_modules parent is moduleRoot or below it;
      // e.g. root /p/node_modules gives "" and is kept, while /p/node_modules/x/node_modules gives
      // "node_modules/x" and is skipped as nested.
      String path = VfsUtilCore.getRelativePath(root.getParent(), moduleRoot);
      if (path != null && !path.contains(NODE_MODULES)) {
        VirtualFile child = root.findChild(name);
        if (child != null) {
          return child;
        }
      }
    }
    return null;
  }

  @Nullable
  public static ForRequireModuleInfo getRequireModuleInfo(@NotNull Project project, @NotNull VirtualFile mainModuleRoot,
                                                          @NotNull VirtualFile targetFile) {
    // Strict ancestor check: a target equal to mainModuleRoot falls through to the node_modules
    // walk below.
    if (VfsUtilCore.isAncestor(mainModuleRoot, targetFile, true)) {
      NodeModuleStructure structure = getNodeModuleStructure(project, targetFile);
      // With no node_modules ancestor, the target is addressed by exact path against the main
      // files of the main module root.
      if (structure == null) {
        Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> mainFilesPair = NodeModuleSearchUtil.findMainModuleInPackage(mainModuleRoot);
        return new ForRequireModuleInfo(targetFile, mainFilesPair.getSecond(), ModuleType.EXACT_PATH);
      }
      return addFromChildModule(targetFile, structure.moduleDirectory);
    }
    // For targets outside the main module, the package directory is found by walking up from the
    // target's folder toward the base dir.
    VirtualFile baseDir = project.getBaseDir();
    VirtualFile current = targetFile.getParent();
    VirtualFile moduleRoot = findModuleRoot(baseDir, current);
    if (moduleRoot == null) {
      return null;
    }
    return addFromChildModule(targetFile, moduleRoot);
  }

  public static boolean checkNodeModulesAssociation(@NotNull PsiFile targetPsiFile, boolean checkForNodeLibraryAssociation) {
    // A false flag always accepts; otherwise the file must be loadable and be either a Node core
    // module file or have a node_modules folder somewhere in its path.
    return !checkForNodeLibraryAssociation ||
           NodeModuleSearchUtil.canLoadFile(targetPsiFile.getVirtualFile()) && isLocalModuleOrNodeModulesLibrary(targetPsiFile,
                                                                                                                targetPsiFile
                                                                                                                  .getVirtualFile());
  }

  private static boolean isLocalModuleOrNodeModulesLibrary(PsiFile targetPsiFile, VirtualFile targetFile) {
    return isModuleFile(targetPsiFile) || JSLibraryUtil.hasDirectoryInPath(targetFile, NODE_MODULES, null);
  }

  @NotNull
  private static ForRequireModuleInfo addFromChildModule(VirtualFile targetFile, VirtualFile moduleRoot) {
    // Only the main-files part of the pair is used; the boolean is ignored here.
    Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> mainFilesPair = NodeModuleSearchUtil.findMainModuleInPackage(moduleRoot);
    final ForRequireModuleInfo moduleInfo =
      new ForRequireModuleInfo(targetFile, mainFilesPair.getSecond(), ModuleType.NODE_MODULES_DIR);
    return moduleInfo;
  }

  @Nullable
  private static VirtualFile findModuleRoot(@NotNull VirtualFile baseDir, @Nullable VirtualFile current) {
    VirtualFile moduleRoot = null;
    while (current != null && !baseDir.equals(current)) {
      if (current.getParent() != null && NODE_MODULES.equals(current.getParent().getName())) {
        moduleRoot = current;
        break;
      }
      current = current.getParent();
    }
    return moduleRoot;
  }

  @Nullable
  public static VirtualFile getMainModuleRoot(@NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    // The result is recomputed whenever the global PSI modification count changes.
    return CachedValuesManager.getCachedValue(file, ourModuleRoot, () -> {
      return CachedValueProvider.Result.create(findMainModuleRoot(file.getProject(), file.getVirtualFile()), PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  @Nullable
  public static VirtualFile findMainModuleRoot(Project project, VirtualFile file) {
    if (file == null) {
      return null;
    }
    VirtualFile baseDir = project.getBaseDir();
    VirtualFile contentRoot = findParentContentRoot(project, file);
    if (contentRoot == null) {
      return null;
    }
    VirtualFile current = file.isDirectory() ? file : file.getParent();
    while (current != null) {
      VirtualFile packageJson = current.findChild("package.json");
      if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
        return current;
      }
      if (baseDir != null && baseDir.equals(current)) {
        return baseDir;
      }
      current = current.getParent();
    }
    // Only reached when the walk ran past the filesystem root without meeting the base dir.
    return ApplicationManager.getApplication().isUnitTestMode() ? baseDir : null;
  }

  @Nullable
  public static VirtualFile findParentContentRoot(Project project, VirtualFile file) {
    VirtualFile contentRoot = null;
    VirtualFile[] contentRoots =
      ProjectRootManager.getInstance(project).getContentRoots();
    for (VirtualFile root : contentRoots) {
      VirtualFile commonAncestor = VfsUtilCore.getCommonAncestor(root, file);
      if (root.equals(commonAncestor)) {
        contentRoot = root;
        break;
      }
    }
    return contentRoot;
  }

  public static boolean isForNode(@NotNull Project project, @NotNull VirtualFile vf) {
    return NodeCoreLibraryManager.isAssociatedWithNodeCoreLibrary(project, vf);
  }

  public static boolean isWrappedInAmdDefinition(@NotNull PsiElement element) {
    return JSAmdUtil.getCachedWrappingAmdDefinition(element) != null;
  }

  public static boolean isResolvedGloballyCommonJS(@NotNull ResolveResult result, @NotNull Set<VirtualFile> predefinedFiles) {
    // The checks run in order: an invalid result or a missing element is never global.
    if (!result.isValidResult()) {
      return false;
    }
    PsiElement element = result.getElement();
    if (element == null) {
      return false;
    }
    PsiFile file = element.getContainingFile();
    // An element with no containing file counts as global.
    if (file == null) {
      return true;
    }
    PsiElement module = ES6PsiUtil.findExternalModule(element);
    // A script that is not an ES6 module and has module status NONE puts its declarations in the
    // global scope.
    if (module == null && file instanceof JSFile && ((JSFile)file).getModuleStatus() == JSFile.ModuleStatus.NONE) {
      return true;
    }
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    return predefinedFiles.contains(virtualFile)
           || isResolvedGloballyForNode(result)
           || isResolvedGloballyForFlowOrTypeScript(result);
  }

  public static boolean isResolvedGloballyForNode(@NotNull ResolveResult result) {
    // Matches definitions qualified by a namespace named "global", such as global.foo = ... in
    // Node code.
    if (result.getElement() != null && result.getElement() instanceof JSDefinitionExpression) {
      JSQualifiedName qualifier = ((JSDefinitionExpression)result.getElement()).getNamespace();
      if (qualifier != null && "global".equals(qualifier.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only for Flow or TypeScript elements marked with the declare modifier whose lexical scope
   * is the file itself, i.e. top-level ambient declarations.
   */
  private static boolean isResolvedGloballyForFlowOrTypeScript(@NotNull ResolveResult result) {
    final PsiElement element = result.getElement();
    if (element instanceof JSAttributeListOwner) {
      final DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
      if (holder != null && (holder.isFlow || holder.isTypeScript)) {
        if (JSUseScopeProvider.getLexicalScopeOrFile(element) instanceof JSFile) {
          final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
          if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DECLARE)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isFromNodeModules(@NotNull Project project, @NotNull VirtualFile file) {
    // True only when the nearest node_modules ancestor lies outside every content root and not
    // strictly under the base dir.
    VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(file);
    if (nodeModulesDir == null) return false;
    VirtualFile parentContentRoot = findParentContentRoot(project, nodeModulesDir);
    return parentContentRoot == null && !VfsUtilCore.isAncestor(project.getBaseDir(), nodeModulesDir, true);
  }

  public static boolean hasNodeModulesDirInPath(@NotNull VirtualFile file, @Nullable VirtualFile fileToStop) {
    return JSLibraryUtil.hasDirectoryInPath(file, NODE_MODULES, fileToStop);
  }

  @Nullable
  public static VirtualFile findNodeModulesByPackageJson(@NotNull VirtualFile packageJson) {
    // Given a directory this returns null; given a package.json file it looks next to that file.
    return findChildNodeModulesDir(packageJson.isDirectory() ? null : packageJson.getParent());
  }

  @Contract("null -> null")
  @Nullable
  public static VirtualFile findChildNodeModulesDir(@Nullable VirtualFile parent) {
    if (parent != null && parent.isDirectory() && parent.isValid()) {
      VirtualFile nodeModulesDir = parent.findChild(NODE_MODULES);
      if (nodeModulesDir != null && nodeModulesDir.isDirectory() && nodeModulesDir.isValid()) {
        return nodeModulesDir;
      }
    }
    return null;
  }

  @Contract("null -> null")
  @Nullable
  public static VirtualFile findPackageJsonByNodeModules(@Nullable VirtualFile nodeModulesDir) {
    // Non-directory input gives null, because only a real node_modules folder has a package.json
    // beside it.
    VirtualFile parent = nodeModulesDir != null && nodeModulesDir.isDirectory() ? nodeModulesDir.getParent() : null;
    return parent != null ? PackageJsonUtil.findChildPackageJsonFile(parent) : null;
  }

  @Nullable
  public static VirtualFile findUpClosestNodeModulesResolveRoot(@NotNull VirtualFile file) {
    return JSLibraryUtil.findUpClosestNodeModulesResolveRoot(file);
  }

  public static boolean moduleNotInPackageJson(@NotNull String name, @NotNull VirtualFile packageJsonFile) {
    // True when name is absent from every dependency kind listed in the package.json.
    PackageJsonData data = PackageJsonData.getOrCreate(packageJsonFile);
    return !data.isDependencyOfAnyType(name);
  }

  @Nullable
  public static String inferNodeModulePackageName(@NotNull VirtualFile packageJson) {
    VirtualFile parent = packageJson.getParent();
    int depth = 0;
    String packageName = null;
    while (depth < 3 && parent != null && !NodeModulesDirectoryManager.isNodeModulesDir(parent)) {
      if (depth == 0) {
        packageName = parent.getName();
      }
      else if (depth == 1 && NodeModuleSearchUtil.isScopeDir(parent)) {
        packageName = parent.getName() + "/" + packageName;
      }
      else {
        return null;
      }
      parent = parent.getParent();
      depth++;
    }
    // The loop exits with a non-null parent only on a node_modules folder, so a name is returned
    // only when one was found.
    return parent != null ? packageName : null;
  }

  @Nullable
  public static NodeModuleStructure getNodeModuleStructure(@NotNull Project project, @NotNull VirtualFile fileToImport) {
    // Null when no enclosing library directory is found or it has no module directory.
    Pair<VirtualFile, VirtualFile> directories = ES6CreateImportUtil.findParentLibraryDirectory(project, fileToImport, NODE_MODULES_ARRAY);
    if (directories == null) return null;
    VirtualFile moduleDirectory = directories.first;
    if (moduleDirectory == null) return null;
    VirtualFile nodeModules = directories.second;

    // Also null when no node_modules folder lies above the module directory.
    VirtualFile directoryToCalcModuleName = getDirectoryToCalcModuleNameInNodeModules(moduleDirectory);
    if (directoryToCalcModuleName == null) return null;
    return new NodeModuleStructure(moduleDirectory, directoryToCalcModuleName, nodeModules);
  }

  @Nullable
  public static VirtualFile getDirectoryToCalcModuleNameInNodeModules(@NotNull VirtualFile moduleDirectory) {
    VirtualFile current = moduleDirectory;
    VirtualFile nodeModulesDirectory = null;
    VirtualFile directoryToCalcModuleName = isTypesDir(current) ? current : null;

    while (current != null) {
      current = current.getParent();
      // A null parent ends the loop through the while condition.
      if (current == null) continue;
      if (isTypesDir(current)) {
        directoryToCalcModuleName = current;
      }
      else if (NODE_MODULES.equals(current.getName())) {
        nodeModulesDirectory = current;
        break;
      }
    }

    if (nodeModulesDirectory == null) return null;
    // Without any @types folder, names are computed relative to node_modules itself.
    if (directoryToCalcModuleName == null) directoryToCalcModuleName = nodeModulesDirectory;
    return directoryToCalcModuleName;
  }

  /**
   * Immutable result of getNodeModuleStructure; the constructor takes moduleDirectory first, which
   * differs from the field order.
   */
  public static final class NodeModuleStructure {
    @NotNull
    public final VirtualFile directoryToCalcModuleName;
    @NotNull
    public final VirtualFile moduleDirectory;
    @NotNull
    public final VirtualFile nodeModules;

    public NodeModuleStructure(@NotNull VirtualFile moduleDirectory,
                               @NotNull VirtualFile directoryToCalcName,
                               @NotNull VirtualFile nodeModules) {
      this.directoryToCalcModuleName = directoryToCalcName;
      this.moduleDirectory = moduleDirectory;
      this.nodeModules = nodeModules;
    }
  }

  @Contract("null -> false")
  public static boolean isTypesDir(@Nullable VirtualFile dir) {
    // Matches only directories named exactly @types; null or a plain file gives false.
    return dir != null && dir.isDirectory() && StringUtil.equals("@types", dir.getNameSequence());
  }
}
