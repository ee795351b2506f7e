/*
 * Represents a call made through the require-dir module with a string directory argument, and
 * turns that argument into a directory. build recognizes two forms: require('require-dir')(dir),
 * and a call through an unqualified name already known to hold require-dir. resolveRequiredDir
 * first tries the path relative to the caller's directory and then falls back to the path taken as
 * absolute.
 */
package com.intellij.lang.javascript.buildTools.gulp.codeInsight;

import com.intellij.lang.javascript.buildTools.JSPsiUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call to Node {@code require('require-dir')} function
 */
public class NodeRequireDirCall {
  /**
   * The first argument string as written, relative or absolute.
   */
  private final String myRelativeDirPath;

  public NodeRequireDirCall(@NotNull String relativeDirPath) {
    myRelativeDirPath = relativeDirPath;
  }

  /**
   * @param callerFile A virtual file of a PSI element which called {@code require('require-dir')}
   * @return An existing folder which relative path equals to {@link #myRelativeDirPath}  or falls back to
   * an absolute path.
   */
  @Nullable
  public VirtualFile resolveRequiredDir(@NotNull VirtualFile callerFile) {
    VirtualFile baseDir =  callerFile;
    // A file caller is replaced by its parent directory; a caller with no parent yields null.
    if (!baseDir.isDirectory()) {
      baseDir = baseDir.getParent();
    }
    if (baseDir == null) return null;

    final File dir = VfsUtilCore.virtualToIoFile(baseDir);
    if (dir.isDirectory()) {
      // For a caller /p/gulpfile.js and the path ./tasks, this checks /p/./tasks.
      File requiredDir = new File(dir, myRelativeDirPath);
      if (requiredDir.isDirectory()) {
        // The false argument asks VfsUtil not to refresh the VFS, so a directory it does not yet
        // know about gives null.
        return VfsUtil.findFileByIoFile(requiredDir, false);
      }
      requiredDir = new File(myRelativeDirPath);
      // The fallback accepts only absolute paths, so a relative path that is missing under the
      // caller's directory is not resolved against the process working directory.
      if (requiredDir.isDirectory() && requiredDir.isAbsolute()) {
        return VfsUtil.findFileByIoFile(requiredDir, false);
      }
    }

    return null;
  }

  /**
   * @return The require-dir call built from {@code expr}, or {@code null} if {@code expr}
   * specifies no {@code require('require-dir')} call with a string directory argument
   */
  @Nullable
  public static NodeRequireDirCall build(@NotNull JSCallExpression expr, @NotNull Set<String> requireDirVarNames) {
    if (!isRequireDirCall(expr, requireDirVarNames)) return null;

    // A first argument that is not a string, such as a variable, gives no call object.
    String relativeDir = JSPsiUtil.getFirstArgumentAsString(expr.getArgumentList());
    if (relativeDir != null) return new NodeRequireDirCall(relativeDir);

    return null;
  }

  private static boolean isRequireDirCall(@NotNull JSCallExpression expr, @NotNull Set<String> requireDirVarNames) {
    // Form require('require-dir')('./tasks'): the called expression is itself a call and must be
    // the require of require-dir.
    final JSCallExpression requireCall = ObjectUtils.tryCast(expr.getMethodExpression(), JSCallExpression.class);
    if (requireCall != null) return isRequireDirRequireCall(requireCall);

    final JSReferenceExpression methodReference = ObjectUtils.tryCast(expr.getMethodExpression(), JSReferenceExpression.class);
    // Form requireDir('./tasks'): the callee must be an unqualified name that was registered
    // earlier, so a.requireDir(...) is rejected.
    if (methodReference == null || methodReference.getQualifier() != null) return false;

    return requireDirVarNames.contains(methodReference.getReferenceName());
  }

  public static boolean isRequireDirRequireCall(@Nullable JSCallExpression expr) {
    if (expr != null && expr.isRequireCall()) {
      JSLiteralExpression argExpr = JSPsiUtil.getFirstArgumentAsStringLiteral(expr.getArgumentList());

      // getText keeps the quotes, which is why isRequireDirLiteralValue expects a quoted value.
      return argExpr != null && isRequireDirLiteralValue(argExpr.getText());
    }

    return false;
  }

  public static boolean isRequireDirLiteralValue(@NotNull String value) {
    // The length minus 2 drops the two quotes: "'require-dir'" has 13 characters, and 13 - 2 = 11
    // equals the length of require-dir, so the 11 characters from index 1 must match it exactly.
    return StringUtil.isQuotedString(value) && value.length() - 2 == "require-dir".length() &&
           value.regionMatches(1, "require-dir", 0, value.length() - 2);
  }
}
