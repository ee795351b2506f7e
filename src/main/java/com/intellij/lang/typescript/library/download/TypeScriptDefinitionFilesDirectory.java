/*
 * Finds the shared directory that holds global TypeScript type definitions, laid out as
 * global-types/node_modules/@types under the external-libraries directory, and caches the matching
 * VirtualFile. The cache is one static volatile Getter. It holds either a soft reference from a
 * file-system lookup or a fixed lambda set by forceTypesDirectory. getGlobalTypesDirectory serves
 * from it while the file is valid and otherwise looks the path up again.
 */
package com.intellij.lang.typescript.library.download;

import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.reference.SoftReference;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDefinitionFilesDirectory {
  private static volatile Getter<VirtualFile> myTypesDirectory;

  @NotNull
  public static String getGlobalTypesTargetPath(String descr) {
    String typesDirectory = getGlobalTypesDirectoryPath();
    return typesDirectory + File.separator + descr;
  }

  // Overrides the types directory until the parent is disposed
  public static void forceTypesDirectory(Disposable parent, VirtualFile targetDir) {
    myTypesDirectory = () -> targetDir;
    // Disposing the parent clears the override, so the next lookup goes back to the local file
    // system.
    Disposer.register(parent, () -> myTypesDirectory = null);
  }

  @Nullable
  public static VirtualFile getGlobalTypesDirectory() {
    // Null when nothing is cached or the soft reference has been cleared.
    VirtualFile file = SoftReference.deref(myTypesDirectory);
    if (file != null) {
      // An invalid cached file is dropped from the cache and the directory is looked up again.
      if (!file.isValid()) {
        myTypesDirectory = null;
      }
      else {
        return file;
      }
    }

    String typesDirectory = getGlobalTypesDirectoryPath();
    final VirtualFile result = LocalFileSystem.getInstance().findFileByPath(typesDirectory);
    if (result == null) return null;
    // Only a valid file is cached; a missing path returns null without caching, so every later
    // call looks it up again.
    if (result.isValid()) myTypesDirectory = new SoftReference<>(result);
    return result;
  }

  @NotNull
  public static String getGlobalTypesTopDirectory() {
    String targetDirPath = JSUtils.getExtLibsDirPath();
    String targetPath = targetDirPath + File.separator + "global-types";
    return targetPath;
  }

  @NotNull
  public static String getGlobalTypesDirectoryPath() {
    String typesDirectory = getGlobalTypesTopDirectory() + File.separator + "node_modules" + File.separator + "@types";
    return typesDirectory;
  }
}
