package com.intellij.lang.javascript.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtilRt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module name built from a path and the module file it reaches. The name is computed on first
 * use and cached.
 */
public class JSModuleNameInfoImpl implements JSModuleNameInfo {
  @NotNull private final String myPath;
  @NotNull private final VirtualFile myModuleFileOrDirectory;
  @NotNull private final VirtualFile myResolvedFile;
  @NotNull private final PsiElement myContext;
  @NotNull private final String[] myExtensions;
  private final boolean myForceExtension;
  @Nullable private String myModuleName;

  /**
   * A name that is already final, such as a package name: it is written as given.
   */
  public JSModuleNameInfoImpl(@NotNull String path, @NotNull VirtualFile resolvedFile, @NotNull PsiElement context) {
    // With no extensions, removeExtension returns the path unchanged. The resolved file doubles as
    // the module file.
    this(path, resolvedFile, resolvedFile, context, ArrayUtilRt.EMPTY_STRING_ARRAY, false);
  }

  /**
   * @param resolvedFile   the module file the path resolves to; null when it is the file of the path itself
   * @param extensions     the extensions the module resolution adds by itself; one of them ending the path
   *                       is dropped from the module name unless {@code forceExtension} is set
   */
  public JSModuleNameInfoImpl(@NotNull String path,
                              @NotNull VirtualFile moduleFileOrDirectory,
                              @Nullable VirtualFile resolvedFile,
                              @NotNull PsiElement context,
                              @NotNull String[] extensions,
                              boolean forceExtension) {
    myPath = path;
    myModuleFileOrDirectory = moduleFileOrDirectory;
    // A null resolved file falls back to the module file or directory, so getResolvedFile never
    // returns null.
    myResolvedFile = resolvedFile != null ? resolvedFile : moduleFileOrDirectory;
    myContext = context;
    myExtensions = extensions;
    myForceExtension = forceExtension;
  }

  @NotNull
  @Override
  public String getModuleName() {
    String name = myModuleName;
    if (name == null) {
      // A directory or a forced extension keeps the path whole. Otherwise "./utils.js" with ".js"
      // listed becomes "./utils".
      name = myForceExtension || myModuleFileOrDirectory.isDirectory() ? myPath : removeExtension(myPath, myExtensions);
      myModuleName = name;
    }
    return name;
  }

  @NotNull
  @Override
  public String getPath() {
    return ES6ImportPsiUtil.wrapWithQuotesFromSettings(getModuleName(), myContext);
  }

  @NotNull
  @Override
  public VirtualFile getModuleFileOrDirectory() {
    return myModuleFileOrDirectory;
  }

  @NotNull
  @Override
  public VirtualFile getResolvedFile() {
    return myResolvedFile;
  }

  @NotNull
  public PsiElement getContext() {
    return myContext;
  }

  @Override
  public boolean isValid() {
    // An empty path gives an invalid name. A non-empty path never becomes empty here, because
    // removeExtension keeps names that consist only of an extension.
    return !StringUtil.isEmpty(getModuleName());
  }

  /**
   * The module name of a file as completion offers it: the file name without the extension that
   * the module resolution of the context adds implicitly.
   */
  @NotNull
  public static String getModuleName(@NotNull String fileName, @Nullable VirtualFile file, @NotNull PsiElement context) {
    // Directory names are returned unchanged, and a null file is treated as a file. TypeScript
    // contexts drop TypeScript extensions; all others drop the implicit JavaScript ones.
    if (file != null && file.isDirectory()) return fileName;
    String[] extensions = DialectDetector.isTypeScript(context) ? TypeScriptUtil.TYPESCRIPT_EXTENSIONS : JSFileReference.IMPLICIT_EXTENSIONS;
    return removeExtension(fileName, extensions);
  }

  /**
   * Drops the longest of the extensions ending the path, so "a.d.ts" loses ".d.ts" and not ".ts".
   */
  @NotNull
  private static String removeExtension(@NotNull String path, @NotNull String[] extensions) {
    String longest = null;
    for (String extension : extensions) {
      // Empty extensions are skipped. The path must be longer than the extension, so ".ts" with
      // ".ts" listed stays ".ts" instead of becoming "".
      if (!extension.isEmpty() && path.endsWith(extension) && path.length() > extension.length() &&
          (longest == null || extension.length() > longest.length())) {
        longest = extension;
      }
    }
    return longest == null ? path : path.substring(0, path.length() - longest.length());
  }

  @Override
  public String toString() {
    return getModuleName();
  }
}
