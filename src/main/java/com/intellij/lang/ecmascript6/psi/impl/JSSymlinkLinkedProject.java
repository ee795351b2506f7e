package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A package that is a symlink in {@code node_modules} to a directory of the project (e.g. a
 * package of a monorepo): files under the real directory (the import root) are imported through
 * the package name.
 */
public class JSSymlinkLinkedProject {
  @NotNull private final VirtualFile myImportRoot;
  @NotNull private final VirtualFile myLinkedPackage;
  @NotNull private final String myPackageName;

  /**
   * @param importRoot    the real directory of the package
   * @param linkedPackage the symlink to it under {@code node_modules}
   * @param packageName   the name it is imported by
   */
  public JSSymlinkLinkedProject(@NotNull final VirtualFile importRoot,
                                @NotNull final VirtualFile linkedPackage,
                                @NotNull final String packageName) {
    myImportRoot = importRoot;
    myLinkedPackage = linkedPackage;
    myPackageName = packageName;
  }

  @NotNull
  public VirtualFile getImportRoot() {
    return myImportRoot;
  }

  @NotNull
  public VirtualFile getLinkedPackage() {
    return myLinkedPackage;
  }

  @NotNull
  public String getPackageName() {
    return myPackageName;
  }

  /**
   * The import path of a file or directory under the import root: the package name followed by
   * the path inside the package; null for a file outside the package.
   */
  @Nullable
  public String getLinkedPath(@NotNull final VirtualFile sourceFile) {
    final String path = VfsUtilCore.getRelativePath(sourceFile, myImportRoot);
    if (path == null) return null;
    // Example: with import root /repo/lib and package name "lib", /repo/lib/src/a.ts gives
    // "lib/src/a.ts" and the root itself gives just "lib".
    return path.isEmpty() ? myPackageName : myPackageName + "/" + path;
  }

  /**
   * The file under the import root that a file reached through the symlink (e.g. the main file of
   * the package) is; null when there is none.
   */
  @Nullable
  public VirtualFile getSourceFileByLinkedFile(@NotNull final VirtualFile file) {
    final String pathInPackage = VfsUtilCore.getRelativePath(file, myLinkedPackage);
    // A file reached through the symlink maps to the same relative path under the import root. The
    // result is null when nothing exists there.
    if (pathInPackage != null) {
      return pathInPackage.isEmpty() ? myImportRoot : myImportRoot.findFileByRelativePath(pathInPackage);
    }
    // Otherwise the canonical file (symlinks resolved) is taken, but only if it lies under the
    // import root. Non-strict isAncestor lets the root itself match.
    final VirtualFile canonicalFile = file.getCanonicalFile();
    return canonicalFile != null && VfsUtilCore.isAncestor(myImportRoot, canonicalFile, false) ? canonicalFile : null;
  }
}
