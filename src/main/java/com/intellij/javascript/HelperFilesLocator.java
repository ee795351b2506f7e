/*
 * Resolves the bundled "helpers" directory and files beneath it, turning lookup failures into
 * IOException or ExecutionException for callers. getBundledHelpersDir picks the base from where
 * this class was loaded from. getFileRelativeToHelpersDir requires the target to be a regular
 * file, and resolvePathForExecution returns its absolute path for launching processes.
 */
package com.intellij.javascript;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathUtil;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class HelperFilesLocator {
  @NotNull
  public static File getBundledHelpersDir() {
    String path = PathUtil.getJarPathForClass(HelperFilesLocator.class);
    // When the class was loaded from a jar at P/a/x.jar, the helpers directory is P/helpers, two
    // levels above the jar file.
    if (path.endsWith(".jar")) {
      File jarFile = new File(path);
      if (!jarFile.isFile()) {
        throw new RuntimeException("Not a file (" +  jarFile.getAbsolutePath() + ")");
      }
      File pluginBaseDir = jarFile.getParentFile().getParentFile();
      return new File(pluginBaseDir, HELPERS_DIR);
    }
    // In an internal build running from compiled classes, the helpers are taken from the mapped
    // source tree when that directory exists. Otherwise they sit beside the class output path.
    if (ApplicationManager.getApplication().isInternal()) {
      final String srcPath = path.replace('\\', '/').replace("/out/classes/production/intellij.javascript.impl", "/plugins/JavaScriptLanguage/src");
      if (new File(srcPath).isDirectory()) {
        path = srcPath;
      }
    }

    return new File(path, HELPERS_DIR);
  }
  
  private static final String HELPERS_DIR = "helpers";

  @NotNull
  public static File getFileRelativeToHelpersDir(@NotNull String relativePath) throws IOException {
    // relativePath is converted to platform separators, and a directory at that path is rejected
    // just like a missing file.
    File file = new File(getBundledHelpersDir(), FileUtil.toSystemDependentName(relativePath));
    if (!file.isFile()) {
      throw new IOException("Cannot find " + relativePath + ", not a file " + file.getAbsolutePath());
    }
    return file;
  }

  @NotNull
  public static String resolvePathForExecution(@NotNull String relativePath) throws ExecutionException {
    try {
      return getFileRelativeToHelpersDir(relativePath).getAbsolutePath();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot locate " + relativePath, e);
    }
  }
}
