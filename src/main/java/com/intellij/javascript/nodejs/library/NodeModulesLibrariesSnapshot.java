/*
 * The constructor builds a map from each valid node_modules directory to a
 * NodeModulesLibraryDirectory, named by its path relative to the project base directory. It then
 * reads the workspaces of each valid package.json and links each matching workspace's library to
 * the library of that package.json's own node_modules. Later lookups use that map, by node_modules
 * directory, by a package inside one, or by a changed package.json whose libraries must recompute
 * their roots. Workspace patterns are resolved segment by segment on the file system, with "**"
 * limited to three levels.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The node_modules libraries of a project at one moment: one library per handled node_modules directory, with the
 * workspaces of the package.json files (yarn/npm "workspaces") linked to the library of their root.
 */
class NodeModulesLibrariesSnapshot {
  private static final String NODE_MODULES = "node_modules";

  /**
   * Keyed by the node_modules directory. Insertion order is kept, so getLibraryDirs follows the
   * input order; a duplicate directory replaces the earlier value but keeps its place.
   */
  private final Map<VirtualFile, NodeModulesLibraryDirectory> myLibraryDirs = new LinkedHashMap<>();

  NodeModulesLibrariesSnapshot(@NotNull Project project,
                               @NotNull Collection<VirtualFile> nodeModulesDirs,
                               @NotNull Collection<VirtualFile> packageJsonFiles) {
    // May be null; createLibraryName then falls back to absolute paths.
    VirtualFile baseDir = project.getBaseDir();
    for (VirtualFile nodeModulesDir : nodeModulesDirs) {
      if (nodeModulesDir.isValid()) {
        myLibraryDirs.put(nodeModulesDir, new NodeModulesLibraryDirectory(project, nodeModulesDir, createLibraryName(baseDir, nodeModulesDir)));
      }
    }
    // Runs only after every library is registered, because linking finds libraries through the
    // map.
    for (VirtualFile packageJson : packageJsonFiles) {
      if (packageJson.isValid()) {
        linkWorkspaces(packageJson);
      }
    }
  }

  @NotNull
  private static String createLibraryName(@Nullable VirtualFile baseDir, @NotNull VirtualFile nodeModulesDir) {
    // For example, base "/p" and "/p/packages/a/node_modules" give "packages/a/node_modules"; a
    // directory outside the base gives null, so the full path is used.
    String relativePath = baseDir != null ? VfsUtilCore.getRelativePath(nodeModulesDir, baseDir, '/') : null;
    return relativePath != null ? relativePath : nodeModulesDir.getPath();
  }

  private void linkWorkspaces(@NotNull VirtualFile packageJson) {
    VirtualFile rootDir = packageJson.getParent();
    if (rootDir == null) {
      return;
    }
    PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
    List<String> workspaces = data.getWorkspaces();
    if (workspaces.isEmpty()) {
      return;
    }
    // Null when the root has no handled node_modules. Workspace libraries then get a null
    // workspace root, and no child workspaces are recorded.
    NodeModulesLibraryDirectory rootLibraryDir = findLibraryDir(rootDir.findChild(NODE_MODULES));
    for (String pattern : workspaces) {
      for (VirtualFile workspaceDir : findWorkspaceDirs(rootDir, pattern)) {
        // A "**" pattern includes the root itself, which must not become its own workspace.
        if (workspaceDir.equals(rootDir)) {
          continue;
        }
        NodeModulesLibraryDirectory workspaceLibraryDir = findLibraryDir(workspaceDir.findChild(NODE_MODULES));
        if (workspaceLibraryDir != null) {
          workspaceLibraryDir.setWorkspaceRoot(rootLibraryDir);
        }
        if (rootLibraryDir != null) {
          rootLibraryDir.addChildWorkspace(workspaceDir);
        }
      }
    }
  }

  /**
   * @return the directories a workspace pattern of package.json names: "packages/*", "apps/**", "tools/cli"
   */
  @NotNull
  private static List<VirtualFile> findWorkspaceDirs(@NotNull VirtualFile rootDir, @NotNull String pattern) {
    List<VirtualFile> dirs = Collections.singletonList(rootDir);
    for (String segment : StringUtil.split(StringUtil.trimStart(pattern.trim(), "./"), "/")) {
      List<VirtualFile> next = new ArrayList<>();
      for (VirtualFile dir : dirs) {
        if ("**".equals(segment)) {
          // Adds the directory itself and its descendants up to three levels deeper, skipping
          // node_modules and dot directories.
          collectDescendantDirs(dir, next, 3);
        }
        else if (segment.contains("*")) {
          Pattern regex = toRegex(segment);
          for (VirtualFile child : dir.getChildren()) {
            // A node_modules child is never a workspace, even when the glob matches its name.
            if (child.isDirectory() && !NODE_MODULES.equals(child.getName()) && regex.matcher(child.getName()).matches()) {
              next.add(child);
            }
          }
        }
        else {
          VirtualFile child = dir.findChild(segment);
          if (child != null && child.isDirectory()) {
            next.add(child);
          }
        }
      }
      dirs = next;
    }
    List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile dir : dirs) {
      // Only candidates holding a package.json count as workspaces.
      if (PackageJsonUtil.findChildPackageJsonFile(dir) != null) {
        result.add(dir);
      }
    }
    return result;
  }

  @NotNull
  private static Pattern toRegex(@NotNull String glob) {
    List<String> quoted = new ArrayList<>();
    // Limit -1 keeps empty parts, so "a*" splits into "a" and "". The regex is then quoted "a"
    // followed by ".*", which matches names starting with "a".
    for (String part : glob.split("\\*", -1)) {
      quoted.add(Pattern.quote(part));
    }
    return Pattern.compile(String.join(".*", quoted));
  }

  private static void collectDescendantDirs(@NotNull VirtualFile dir, @NotNull List<VirtualFile> result, int depth) {
    // Added before the depth check, so depth 0 still yields the directory itself; depth 3 reaches
    // great-grandchildren.
    result.add(dir);
    if (depth == 0) {
      return;
    }
    for (VirtualFile child : dir.getChildren()) {
      if (child.isDirectory() && !NODE_MODULES.equals(child.getName()) && !child.getName().startsWith(".")) {
        collectDescendantDirs(child, result, depth - 1);
      }
    }
  }

  @NotNull
  List<NodeModulesLibraryDirectory> getLibraryDirs() {
    // Returns a copy, so callers cannot change the map.
    return new ArrayList<>(myLibraryDirs.values());
  }

  @Nullable
  NodeModulesLibraryDirectory findLibraryDir(@Nullable VirtualFile nodeModulesDir) {
    return nodeModulesDir != null ? myLibraryDirs.get(nodeModulesDir) : null;
  }

  @Nullable
  String findLibraryName(@NotNull VirtualFile nodeModulesDir) {
    NodeModulesLibraryDirectory libraryDir = findLibraryDir(nodeModulesDir);
    return libraryDir != null ? libraryDir.getLibraryName() : null;
  }

  /**
   * @param file a top-level dependency of a node_modules directory ("node_modules/lodash",
   *             "node_modules/@scope/pkg") or a file right inside one
   * @return the library of that node_modules directory
   */
  @Nullable
  NodeModulesLibraryDirectory findNodeModulesDirectoryByTopLevelDependentFile(@NotNull VirtualFile file) {
    // For "node_modules/@scope/pkg/index.js", the first pass starts at pkg and finds that its
    // parent @scope is not a library. A name starting with "@" moves the search up to @scope,
    // whose parent node_modules is found on the second pass. An unscoped miss ends after one pass.
    VirtualFile dependencyDir = file.isDirectory() ? file : file.getParent();
    for (int i = 0; i < 2 && dependencyDir != null; i++) {
      VirtualFile parent = dependencyDir.getParent();
      if (parent == null) {
        return null;
      }
      NodeModulesLibraryDirectory libraryDir = myLibraryDirs.get(parent);
      if (libraryDir != null) {
        return libraryDir;
      }
      // a scoped package: node_modules/@scope/pkg
      dependencyDir = parent.getName().startsWith("@") ? parent : null;
    }
    return null;
  }

  /**
   * The dependencies a package.json declares decide the roots of the library of its node_modules directory and of
   * the libraries of its workspaces.
   */
  void onPackageJsonFileChanged(@NotNull VirtualFile packageJson) {
    // The package.json's own node_modules library, when handled, recomputes its roots.
    NodeModulesLibraryDirectory libraryDir = findLibraryDir(NodeModuleUtil.findNodeModulesByPackageJson(packageJson));
    if (libraryDir != null) {
      libraryDir.invalidateRoots();
    }
    VirtualFile packageDir = packageJson.getParent();
    for (NodeModulesLibraryDirectory dir : myLibraryDirs.values()) {
      VirtualFile parent = dir.getNodeModulesDir().getParent();
      // Strict ancestry: each library whose node_modules sits in a directory strictly above the
      // package.json's directory recomputes its roots, since its workspaces' dependencies feed it.
      if (packageDir != null && parent != null && VfsUtilCore.isAncestor(parent, packageDir, true)) {
        dir.invalidateRoots();
      }
    }
  }
}
