/*
 * Builds a fixed, read-only index of the files under a core modules source directory and answers
 * lookups against it. The constructor walks the directory once under a read action and turns the
 * result into immutable copies, so later queries never touch the file system. The walk keys each
 * non-directory file by its path relative to the root with the extension removed. Membership
 * checks, lookups by that key and the choice of files to index are all served from that stored
 * map.
 */
package com.intellij.javascript.nodejs.library.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NodeCoreSourcesSnapshot {

  private static final Logger LOG = Logger.getInstance(NodeCoreSourcesSnapshot.class);

  @NotNull
  private final VirtualFile myCoreModulesSrcDir;
  /* All core module files keyed by their relative path without extension */
  @NotNull
  private final ImmutableMap<String, VirtualFile> myAllPathToFileMap;
  /**
   * Holds the same files as the map's values, as a set, so a membership test does not have to scan
   * the map.
   */
  @NotNull
  private final ImmutableSet<VirtualFile> myAllFiles;

  NodeCoreSourcesSnapshot(@NotNull VirtualFile coreModulesSrcDir) {
    myCoreModulesSrcDir = coreModulesSrcDir;

    // The recursive walk reads the virtual file system, so it runs inside a read action.
    Map<String, VirtualFile> pathToFileMap = ReadAction.compute(() -> buildPathToFileMap(coreModulesSrcDir));

    Map<String, VirtualFile> publicModules = new HashMap<>();
    for (Map.Entry<String, VirtualFile> entry : pathToFileMap.entrySet()) {
      String moduleName = FileUtilRt.getNameWithoutExtension(entry.getKey());
      if (NodeCoreModulesCatalog.INSTANCE.isPublicCoreModule(moduleName)) {
        publicModules.put(moduleName, entry.getValue());
      }
    }

    // Stored as immutable copies, so the snapshot cannot change after it is built.
    myAllPathToFileMap = ImmutableMap.copyOf(pathToFileMap);
    myAllFiles = ImmutableSet.copyOf(pathToFileMap.values());
  }

  @NotNull
  VirtualFile getCoreModulesSrcDir() {
    return myCoreModulesSrcDir;
  }

  /**
   * True only for files found by the walk; directories are never recorded, so they always give
   * false.
   */
  boolean isCoreModuleFile(@NotNull VirtualFile file) {
    return myAllFiles.contains(file);
  }

  /**
   * The key is the relative path without extension, such as "fs" or "internal/util", not a bare
   * file name; returns null for unknown keys.
   */
  @Nullable
  public VirtualFile getFileByModuleName(@NotNull String moduleName) {
    return myAllPathToFileMap.get(moduleName);
  }

  private static Map<String, VirtualFile> buildPathToFileMap(@NotNull VirtualFile coreModulesSrcDir) {
    // An invalid or non-directory root is logged and yields an empty map, so the snapshot holds no
    // files.
    if (!coreModulesSrcDir.isValid() || !coreModulesSrcDir.isDirectory()) {
      LOG.error(coreModulesSrcDir.getPath() + " isValid: " + coreModulesSrcDir.isValid() +
                ", isDirectory: " + coreModulesSrcDir.isDirectory());
      return Collections.emptyMap();
    }

    final Map<String, VirtualFile> pathToFile = new HashMap<>();
    VfsUtilCore.visitChildrenRecursively(coreModulesSrcDir, new VirtualFileVisitor<Object>() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (!file.isDirectory()) {
          String relativePath = VfsUtilCore.getRelativePath(file, coreModulesSrcDir);
          if (relativePath == null) {
            LOG.error("Cannot find relative path: " + file.getPath() + " relative to " + coreModulesSrcDir.getPath());
          }
          else {
            // A later file with the same key replaces an earlier one; for example fs.js and
            // fs.json both become "fs".
            pathToFile.put(FileUtilRt.getNameWithoutExtension(relativePath), file);
          }
        }
        // Returning true keeps the walk going into every subdirectory.
        return true;
      }
    });

    return pathToFile;
  }

  @NotNull
  Set<VirtualFile> getFilesToIndex() {
    Set<VirtualFile> result = new HashSet<>();

    for (Map.Entry<String, VirtualFile> entry : myAllPathToFileMap.entrySet()) {
      // Each key is run through the catalog's included-modules check, and only files that pass are
      // returned.
      String moduleName = FileUtilRt.getNameWithoutExtension(entry.getKey());
      if (NodeCoreModulesCatalog.INSTANCE.isIncludedCoreModule(moduleName)) {
        result.add(entry.getValue());
      }
    }

    return result;
  }
}
