package com.intellij.lang.javascript.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Processor;
import com.intellij.webcore.ScriptingFrameworkDescriptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project structure questions about script files.
 */
public final class JSProjectUtil {
  /**
   * A library file name: the framework name, then a version of digits and dots, then the rest
   * (jquery-1.7.2.min.js, angular.1.2.0.js).
   */
  private static final Pattern FRAMEWORK_FILE_NAME = Pattern.compile("([A-Za-z][A-Za-z_]*(?:[.\\-][A-Za-z][A-Za-z_]*)*?)[\\-._]v?(\\d+(?:\\.\\d+)+)(?:[.\\-].*)?\\.js");

  private JSProjectUtil() {
  }

  /**
   * Whether the element comes from a library rather than from the project's own files.
   */
  public static boolean isInLibrary(@Nullable PsiElement element) {
    // Null or elements without a virtual file are not in a library.
    if (element == null) return false;
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    return file != null && ProjectFileIndex.getInstance(element.getProject()).isInLibrary(file);
  }

  /**
   * Gives the directory of the file and each directory above it, up to and including the content
   * root of the file (or the file system root when the file is not in the content). Stops when the
   * processor returns false.
   */
  public static void processDirectoriesUpToContentRoot(@NotNull Project project,
                                                       @NotNull VirtualFile file,
                                                       @NotNull Processor<? super VirtualFile> processor) {
    // Null when the file is outside the content; then the equals test never matches and the walk
    // goes to the file system root.
    VirtualFile contentRoot = ProjectFileIndex.getInstance(project).getContentRootForFile(file);
    // A directory passed in is itself processed first.
    VirtualFile directory = file.isDirectory() ? file : file.getParent();
    while (directory != null) {
      if (!processor.process(directory)) return;
      // The content root is processed before the walk stops.
      if (directory.equals(contentRoot)) return;
      directory = directory.getParent();
    }
  }

  /**
   * The framework and version a library file is named after, null when its name tells neither.
   */
  @Nullable
  public static ScriptingFrameworkDescriptor detectFramework(@NotNull String libraryUrl) {
    // Both separators are handled, so URLs and Windows paths work. With neither, -1 + 1 takes the
    // whole string.
    int slash = Math.max(libraryUrl.lastIndexOf('/'), libraryUrl.lastIndexOf('\\'));
    String fileName = libraryUrl.substring(slash + 1);
    Matcher matcher = FRAMEWORK_FILE_NAME.matcher(fileName);
    // The name part is lazy and the version needs a dot. "jquery-1.7.2.min.js" gives "jquery" and
    // "1.7.2", while "jquery-3.js" gives null.
    if (!matcher.matches()) return null;
    return new ScriptingFrameworkDescriptor(matcher.group(1), matcher.group(2));
  }
}
