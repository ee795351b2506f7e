/*
 * Maps between the source files of a symlinked TypeScript package and the paths in its output
 * directory. getLinkedPath builds an import path from a source file, and getSourceFileByLinkedFile
 * maps an output file or directory back under the source root. Both accept only results that fall
 * inside the import root.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TypeScriptSymlinkLinkedProject extends JSSymlinkLinkedProject {
  @NotNull private final VirtualFile mySourceRoot;
  @NotNull private final VirtualFile myOutDir;

  TypeScriptSymlinkLinkedProject(@NotNull VirtualFile importRoot,
                                 @NotNull VirtualFile linkedPackage,
                                 @NotNull VirtualFile sourceRoot,
                                 @NotNull VirtualFile outDir,
                                 @NotNull String packageName) {
    super(importRoot, linkedPackage, packageName);
    mySourceRoot = sourceRoot;
    myOutDir = outDir;
  }

  @Override
  public @Nullable String getLinkedPath(@NotNull VirtualFile sourceFile) {
    final String path = VfsUtilCore.getRelativePath(sourceFile, mySourceRoot);
    if (path == null) {
      return null;
    }
    // An empty relative path means the source root itself, so no slash is added. For example,
    // package "pkg", outDir at "dist" under the import root and source "a/b.ts" give
    // "pkg/dist/a/b.ts".
    String pathToFile = path.isEmpty() ? "" : "/" + path;
    String outPath = VfsUtilCore.getRelativePath(myOutDir, getImportRoot());
    if (outPath == null) {
      return null;
    }
    String pathToOutputDir = outPath.isEmpty() ? "" : "/" + outPath;
    return getPackageName() + pathToOutputDir + pathToFile;
  }

  @Override
  public @Nullable VirtualFile getSourceFileByLinkedFile(@NotNull VirtualFile file) {
    // The canonical file resolves the symlink, so its path can be compared with the real output
    // directory.
    final VirtualFile canonicalFile = file.getCanonicalFile();
    if (canonicalFile == null) {
      return null;
    }
    final boolean isDirectory = file.isDirectory();
    // A file is mapped through its parent directory and is then matched by name. For example,
    // dist/a/b.d.ts gives "a", which is looked up as sourceRoot/a.
    final String relativeOutPath = VfsUtilCore.getRelativePath
      (isDirectory ? canonicalFile : canonicalFile.getParent(), myOutDir);
    final VirtualFile directory = relativeOutPath == null ? null : mySourceRoot.findFileByRelativePath(relativeOutPath);
    if (directory == null) {
      return null;
    }
    // Passing false lets the import root itself count as a valid result.
    if (!VfsUtilCore.isAncestor(getImportRoot(), directory, false)) {
      return null;
    }
    if (isDirectory) {
      return directory;
    }
    // Returns the first existing sibling, in extension-list order, or null if there is none.
    return ContainerUtil.getFirstItem(findSiblingSourceFiles(file, directory));
  }

  private static @NotNull List<VirtualFile> findSiblingSourceFiles(final @NotNull VirtualFile dtsFile,
                                                                   final @NotNull VirtualFile parent) {
    // The file name with its TypeScript extension removed is tried with each extension other than
    // .d.ts; only children that exist are collected, in list order.
    String name = JSFileReference.getFileNameWithoutExtension(dtsFile.getName(), TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    List<VirtualFile> result = ContainerUtil.newSmartList();
    for (String dt : TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS) {
      ContainerUtil.addIfNotNull(result, parent.findChild(name + dt));
    }
    return result;
  }
}
