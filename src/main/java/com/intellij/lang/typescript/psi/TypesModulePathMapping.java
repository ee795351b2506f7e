package com.intellij.lang.typescript.psi;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps a package of declarations under node_modules/@types to the package of the same name whose
 * code it declares, e.g. @types/lodash to lodash or @types/babel__core to @babel/core.
 */
public class TypesModulePathMapping implements TypeScriptDeclarationModulePathMapping {
  private static final String SCOPE_SEPARATOR = "__";

  @Override
  public boolean isAvailable(@NotNull String moduleName, @NotNull NodeModuleUtil.NodeModuleStructure structure) {
    // Applies only when the module name was worked out from a @types directory.
    return NodeModuleUtil.isTypesDir(structure.directoryToCalcModuleName);
  }

  @Nullable
  @Override
  public VirtualFile getMappedModules(@NotNull String moduleName,
                                      @NotNull NodeModuleUtil.NodeModuleStructure structure,
                                      @NotNull JSQualifiedNamedElement element,
                                      @Nullable PsiElement context) {
    return findInNodeModules(structure.nodeModules, moduleName);
  }

  /**
   * The main file of the package that a package of declarations is named after, looked up in the
   * node_modules directory; null if there is no such package or it has no main file.
   */
  @Nullable
  public static VirtualFile findInNodeModules(@NotNull VirtualFile nodeModules, @NotNull String moduleName) {
    final VirtualFile packageDir = nodeModules.findFileByRelativePath(toPackageName(moduleName));
    if (packageDir == null || !packageDir.isDirectory()) return null;

    final VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
    final PackageJsonData data = packageJson != null ? PackageJsonData.getOrCreate(packageJson) : null;
    final String main = data != null ? data.getMain() : null;
    // The "main" field is used when it is set and leads to a file; otherwise the package's index
    // file is tried.
    if (!StringUtil.isEmptyOrSpaces(main)) {
      // Surrounding spaces are trimmed and backslashes become slashes, e.g. " lib\main " becomes
      // lib/main, which then finds lib/main or lib/main.js.
      final VirtualFile mainFile = findJavaScriptFile(packageDir, FileUtil.toSystemIndependentName(main.trim()));
      if (mainFile != null) return mainFile;
    }
    return findJavaScriptFile(packageDir, "index");
  }

  @NotNull
  private static String toPackageName(@NotNull String typesPackageName) {
    final int separator = typesPackageName.indexOf(SCOPE_SEPARATOR);
    // A name with no "__", or starting with it, stays as it is. Only the first "__" splits:
    // a__b__c becomes @a/b__c.
    if (separator <= 0) return typesPackageName;
    return "@" + typesPackageName.substring(0, separator) + "/" + typesPackageName.substring(separator + SCOPE_SEPARATOR.length());
  }

  /**
   * The file at the path, or with the .js extension, or the index file if the path is a directory.
   */
  @Nullable
  private static VirtualFile findJavaScriptFile(@NotNull VirtualFile dir, @NotNull String path) {
    // One leading "./" is removed, e.g. ./dist/index becomes dist/index.
    String relative = StringUtil.trimStart(path, "./");
    final VirtualFile file = dir.findFileByRelativePath(relative);
    // An exact file wins over the .js one; a directory without a .js sibling falls to the index.js
    // inside it, e.g. lib gives lib/index.js.
    if (file != null && !file.isDirectory()) return file;
    final VirtualFile withExtension = dir.findFileByRelativePath(relative + ".js");
    if (withExtension != null && !withExtension.isDirectory()) return withExtension;
    if (file != null) {
      final VirtualFile index = file.findChild("index.js");
      if (index != null && !index.isDirectory()) return index;
    }
    return null;
  }
}
