/*
 * Finds the folders where Node.js keeps globally installed modules for one interpreter path. The
 * constructor stores the path, guesses the global node_modules directory into an atomic reference,
 * then resolves the home-directory and interpreter-relative folders into virtual files that stay
 * fixed afterwards. initGlobalNodeModulesDir can be called again later to re-guess only the
 * node_modules directory. Equality and hashing use only the interpreter path, so two instances
 * built for the same path are equal even if the disk changed between them.
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettings {
  private final String myInterpreterPath;
  private final AtomicReference<File> myGlobalNodeModulesDirRef = new AtomicReference<>();
  private final @NotNull List<VirtualFile> myGlobalFolders;

  public NodeSettings(@NotNull String interpreterPath) {
    myInterpreterPath = interpreterPath;
    // myInterpreterPath must already be assigned here, because both the guess and the folder list
    // call getInterpreterDir, which reads it.
    initGlobalNodeModulesDir();
    myGlobalFolders = toVirtualFiles(getGlobalFolderPaths());
  }

  /**
   * Collects up to three candidate paths without checking that they exist; toVirtualFiles drops
   * the missing ones. The home entries need a non-empty, absolute user home, and the interpreter
   * entry needs an executable interpreter file, e.g. /usr/local/bin/node gives
   * /usr/local/bin/lib/node.
   */
  private @NotNull List<File> getGlobalFolderPaths() {
    final List<File> res = new ArrayList<>(3);
    final String userHomePath = SystemProperties.getUserHome();
    if (StringUtil.isNotEmpty(userHomePath)) {
      final File userHome = new File(userHomePath);
      if (userHome.isAbsolute()) {
        res.add(new File(userHome, ".node_modules"));
        res.add(new File(userHome, ".node_libraries"));
      }
    }
    final File interpreterDir = getInterpreterDir();
    if (interpreterDir != null) {
      res.add(new File(interpreterDir, "lib/node"));
    }
    return res;
  }

  /**
   * Keeps input order and skips any path that the VFS does not already know (no refresh), that is
   * invalid, or that is not a directory. Empty input returns the shared immutable empty list;
   * otherwise the result is a new list.
   */
  public static @NotNull List<VirtualFile> toVirtualFiles(@NotNull List<? extends File> dirs) {
    if (dirs.isEmpty()) {
      return Collections.emptyList();
    }
    final List<VirtualFile> vDirs = new ArrayList<>();
    for (File dir : dirs) {
      final VirtualFile vDir = VfsUtil.findFileByIoFile(dir, false);
      if (vDir == null || !vDir.isValid() || !vDir.isDirectory()) {
        continue;
      }
      vDirs.add(vDir);
    }
    return vDirs;
  }

  /**
   * Checks again on every call, so it returns null when no directory was guessed, when the
   * directory has since been removed, or when the VFS has no valid entry for it.
   */
  public @Nullable VirtualFile getGlobalNodeModulesVirtualDir() {
    final File dir = myGlobalNodeModulesDirRef.get();
    if (dir != null && dir.isDirectory()) {
      final VirtualFile virtualDir = VfsUtil.findFileByIoFile(dir, false);
      if (virtualDir != null && virtualDir.isValid()) {
        return virtualDir;
      }
    }
    return null;
  }

  public @NotNull List<VirtualFile> getGlobalFolders() {
    return myGlobalFolders;
  }

  /**
   * Null unless the path names an existing executable regular file; a directory or a
   * non-executable file turns off every interpreter-based candidate.
   */
  private @Nullable File getInterpreterDir() {
    final File interpreterFile = new File(myInterpreterPath);
    if (interpreterFile.isFile() && interpreterFile.canExecute()) {
      return interpreterFile.getParentFile();
    }
    return null;
  }

  /**
   * Stores null when nothing is found. Re-running this updates only the guessed directory, not the
   * folder list built in the constructor.
   */
  public void initGlobalNodeModulesDir() {
    final File guessedDir = guessGlobalModulesDirByInterpreterPath();
    myGlobalNodeModulesDirRef.set(guessedDir);
  }

  /**
   * On Windows, %APPDATA%\npm\node_modules is tried first; if that does not apply, the search
   * falls back to the node_modules folder next to the interpreter.
   */
  private @Nullable File guessGlobalModulesDirByInterpreterPath() {
    final File interpreterDir = getInterpreterDir();

    if (SystemInfo.isWindows) {
      final String npmRcContent = readNpmRc(interpreterDir);
      // The APPDATA location is skipped only when the npmrc file exists but holds nothing except
      // whitespace; a missing or unreadable file (null) or any non-blank content keeps it.
      final boolean useAppDataPrefix = npmRcContent == null || !StringUtil.isEmptyOrSpaces(npmRcContent);
      final String appDataDirPath = EnvironmentUtil.getValue("APPDATA");
      if (useAppDataPrefix && appDataDirPath != null) {
        final File appDataDir = new File(appDataDirPath);
        if (appDataDirPath.trim().length() > 0 && appDataDir.isAbsolute() && appDataDir.isDirectory()) {
          final File nodeModulesDir = new File(appDataDir, "npm" + File.separatorChar + "node_modules");
          if (nodeModulesDir.isDirectory()) {
            return nodeModulesDir;
          }
        }
      }
    }

    if (interpreterDir == null) {
      return null;
    }

    final File libDir;
    // Windows keeps node_modules beside node.exe; elsewhere it sits in lib next to the bin folder,
    // e.g. /usr/local/bin/node gives /usr/local/lib/node_modules.
    if (SystemInfo.isWindows) {
      libDir = interpreterDir;
    } else {
      final File root = interpreterDir.getParentFile();
      if (root == null) {
        return null;
      }
      libDir = new File(root, "lib");
    }
    final File nodeModulesDir = new File(libDir, "node_modules");
    return nodeModulesDir.isDirectory() ? nodeModulesDir : null;
  }

  /**
   * Reads <interpreterDir>/node_modules/npm/npmrc. A missing directory, a missing file and an
   * IOException all give null, which the caller treats the same way.
   */
  private static @Nullable String readNpmRc(@Nullable File interpreterDir) {
    final File npmRc =
      interpreterDir != null ? new File(interpreterDir, "node_modules" + File.separator + "npm" + File.separator + "npmrc") : null;
    if (npmRc != null && npmRc.isFile()) {
      try {
        return FileUtil.loadFile(npmRc);
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodeSettings settings = (NodeSettings) o;

    return myInterpreterPath.equals(settings.myInterpreterPath);
  }

  @Override
  public int hashCode() {
    return myInterpreterPath.hashCode();
  }

  /**
   * A null interpreter yields null instead of settings.
   */
  public static @Nullable NodeSettings create(@Nullable NodeJsLocalInterpreter interpreter) {
    return interpreter == null ? null : new NodeSettings(interpreter.getInterpreterSystemDependentPath());
  }
}
