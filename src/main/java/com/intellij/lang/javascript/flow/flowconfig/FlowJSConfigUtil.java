/*
 * Builds one regex string from .flowconfig section lines: include lines are converted as file
 * globs through the TypeScript config glob converter, and ignore lines are joined as raw regexes.
 * Both paths replace <PROJECT_ROOT> with the base directory path first.
 */
package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p> Utility class for creating regular expressions from the lines of .flowconfig
 */

public class FlowJSConfigUtil {

  @Nullable
  public static String getRegularExpressionForGlobPattern(@NotNull Collection<String> specs,
                                                          @NotNull VirtualFile baseDirectory) {
    Collection<String> correctSpecs = new ArrayList<>();
    // Each spec is prefixed with the base directory and normalised, so "../lib" under /p becomes
    // "/lib".
    specs.forEach(s -> correctSpecs.add(FileUtil.toCanonicalPath(baseDirectory.getCanonicalPath() + "/" + s)));
    return TypeScriptConfigUtil.getRegularExpressionForGlobPattern(replaceProjectRoot(correctSpecs, baseDirectory), baseDirectory,
                                                                   TypeScriptConfigUtil.WildCardType.FILES);
  }

  @NotNull
  private static Collection<String> replaceProjectRoot(@NotNull Collection<String> collection, @NotNull VirtualFile baseDirectory) {
    // Replaces every literal occurrence of the token with the base directory's path.
    return ContainerUtil
      .map(collection, s -> StringUtil.replace(s, "<PROJECT_ROOT>", baseDirectory.getPath()));
  }

  @Nullable
  public static String getRegularExpression(@NotNull Collection<String> regularExpressions,
                                            @NotNull VirtualFile baseDir) {
    StringBuilder builder = new StringBuilder();
    Collection<String> correctRootCollection = replaceProjectRoot(regularExpressions, baseDir);
    correctRootCollection.forEach(s -> builder.append(s + "|"));
    if(builder.length() > 1) {
      builder.deleteCharAt(builder.length() - 1);
    }
    // An empty input yields "^()($|\/)", but isFileIgnored returns before this when there are no
    // ignore lines.
    return "^(" + builder.toString() + ")($|\\/)";
  }

}
