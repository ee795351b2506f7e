package com.intellij.javascript.nodejs;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a module name against a directory the way Node.js does: the file itself, the file with one of the
 * module extensions, then the directory as a package ("main" of its package.json, or its "index" file).
 * Subclasses change the extensions and the package.json field (e.g. TypeScript looks for typings).
 */
public class NodeModuleDirectorySearchProcessor {
  /**
   * Shared instance for plain Node.js resolution; subclasses make their own.
   */
  public static final NodeModuleDirectorySearchProcessor PROCESSOR = new NodeModuleDirectorySearchProcessor();

  /**
   * Tried in this order; the first existing file wins, e.g. "util.js" before "util.json".
   */
  private static final String[] JS_EXTENSIONS = {".js", ".mjs", ".cjs", ".json", ".node"};
  private static final String INDEX = "index";

  /**
   * @return the extensions, with a leading dot, tried for a module name without one
   */
  protected String[] getExtensions() {
    return JS_EXTENSIONS;
  }

  /**
   * @return the path of the main module of the package, relative to the package directory
   */
  @Nullable
  protected String findPathInPackageJson(@NotNull VirtualFile packageJson) {
    return PackageJsonUtil.getOrCreateData(packageJson).getMain();
  }

  /**
   * Resolves a directory as a package: the file named by its package.json (when {@code isModuleVfsFile}), or its
   * index file.
   */
  @Nullable
  public ResolvedModuleInfo loadDirectory(@Nullable VirtualFile moduleSourceRoot,
                                          @NotNull VirtualFile dir,
                                          @NotNull ModuleType type,
                                          boolean isModuleVfsFile) {
    VirtualFile sourceRoot = moduleSourceRoot != null ? moduleSourceRoot : dir;
    if (isModuleVfsFile) {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(dir);
      if (packageJson != null) {
        String main = findPathInPackageJson(packageJson);
        if (!StringUtil.isEmptyOrSpaces(main)) {
          // E.g. " ./lib/main.js/ " becomes "lib/main.js". A "main" of "./" becomes "" and "."
          // stays ".", and both fall back to the index file.
          main = StringUtil.trimEnd(StringUtil.trimStart(main.trim(), "./"), '/');
          if (!main.isEmpty() && !".".equals(main)) {
            // The target of "main" may be a file or a directory. Its own package.json is not read,
            // so "main" is followed only one level.
            ResolvedModuleInfo info = doResolveModule(sourceRoot, type, dir, main, true, false);
            if (info != null) {
              return info;
            }
          }
        }
      }
    }
    // The index file is tried with the extensions only; a directory named "index" is not resolved.
    return doResolveModule(sourceRoot, type, dir, INDEX, false, false);
  }

  /**
   * Resolves {@code requiredModuleName} ("lodash", "lodash/fp", "./lib/util") against {@code baseDir}.
   *
   * @param moduleSourceRoot   the root of the module being resolved, if it is known already
   * @param resolveDirectory   whether a directory found under the name may be resolved as a package
   * @param respectPackageJson whether the package.json of such a directory is read
   */
  @Nullable
  public ResolvedModuleInfo doResolveModule(@Nullable VirtualFile moduleSourceRoot,
                                            @NotNull ModuleType type,
                                            @NotNull VirtualFile baseDir,
                                            @NotNull String requiredModuleName,
                                            boolean resolveDirectory,
                                            boolean respectPackageJson) {
    if (!baseDir.isValid() || !baseDir.isDirectory()) {
      return null;
    }
    // A trailing slash is dropped, so "lodash/" resolves like "lodash". A name of only slashes
    // gives null.
    String name = StringUtil.trimEnd(requiredModuleName, '/');
    if (name.isEmpty()) {
      return null;
    }
    VirtualFile root = moduleSourceRoot != null ? moduleSourceRoot : findModuleRoot(baseDir, name);

    VirtualFile file = baseDir.findFileByRelativePath(name);
    // A file matching the exact name wins over the extensions, so "util" is taken before
    // "util.js".
    if (file != null && !file.isDirectory()) {
      // Without a package root, the resolved file is its own root.
      return new ResolvedModuleInfo(root != null ? root : file, file, type);
    }
    for (String extension : getExtensions()) {
      VirtualFile withExtension = baseDir.findFileByRelativePath(name + extension);
      if (withExtension != null && !withExtension.isDirectory()) {
        return new ResolvedModuleInfo(root != null ? root : withExtension, withExtension, type);
      }
    }
    // A directory is tried only after no file with an extension matched, so "lib.js" wins over
    // "lib/".
    if (resolveDirectory && file != null && file.isDirectory()) {
      // The root found here, or else the directory itself, is kept as the root of whatever the
      // directory resolves to.
      return loadDirectory(root != null ? root : file, file, type, respectPackageJson);
    }
    return null;
  }

  /**
   * @return the package directory a module name starts with: "lodash" for "lodash/fp", "@scope/pkg" for
   * "@scope/pkg/lib"; null for names with a single segment
   */
  @Nullable
  private static VirtualFile findModuleRoot(@NotNull VirtualFile baseDir, @NotNull String name) {
    int slash = name.indexOf('/');
    // Relative names and single segment names have no package root.
    if (slash < 0 || name.startsWith(".")) {
      return null;
    }
    // A scoped name needs a second slash: "@scope/pkg/lib" gives "@scope/pkg", while "@scope/pkg"
    // alone gives null.
    if (name.startsWith("@")) {
      slash = name.indexOf('/', slash + 1);
      if (slash < 0) {
        return null;
      }
    }
    VirtualFile root = baseDir.findFileByRelativePath(name.substring(0, slash));
    return root != null && root.isDirectory() ? root : null;
  }
}
