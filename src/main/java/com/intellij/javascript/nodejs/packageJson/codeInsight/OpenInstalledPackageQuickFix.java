/*
 * Quick fix that opens the package.json inside an installed package's directory, with the caret on
 * its top-level version value. createPackageJsonNavigatable finds the file, looks up the version
 * literal through findVersionValueElement and builds a navigatable at that offset. applyFix uses
 * that navigatable, and when the directory has no package.json it opens the directory itself
 * instead.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenInstalledPackageQuickFix implements LocalQuickFix {
  /**
   * Looked up only in top-level JSON objects, never in nested ones.
   */
  private static final String VERSION_NAME = "version";

  private final @NotNull VirtualFile myPackageDir;
  private final @NotNull String myPackageName;

  public OpenInstalledPackageQuickFix(@NotNull VirtualFile packageDir, @NotNull String packageName) {
    myPackageDir = packageDir;
    myPackageName = packageName;
  }

  @Override
  public @Nls @NotNull String getName() {
    return "Navigate to " + myPackageName + "/package.json";
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return "Navigate to package.json";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Navigatable descr = createPackageJsonNavigatable(project, myPackageDir, true);
    if (descr == null) {
      // Reached when the directory has no package.json child.
      descr = new OpenFileDescriptor(project, myPackageDir);
    }
    descr.navigate(true);
  }

  public static @Nullable Navigatable createPackageJsonNavigatable(@NotNull Project project,
                                                                   @NotNull VirtualFile packageDir,
                                                                   boolean navigateToVersion) {
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
    if (packageJson != null) {
      PsiFile file = PsiManager.getInstance(project).findFile(packageJson);
      // Stays -1 when the PSI file is missing, is not JSON, or has no literal version value, and
      // is passed on unchanged.
      int offset = -1;
      if (navigateToVersion && file instanceof JsonFile) {
        JsonLiteral version = findVersionValueElement((JsonFile)file);
        if (version != null) {
          // The + 1 steps past the opening quote of a string value: if the literal starts at
          // offset 20 in "version": "1.2.3", the caret goes to 21, just before the 1.
          offset = version.getTextOffset() + 1;
        }
      }
      return PsiNavigationSupport.getInstance().createNavigatable(project, packageJson, offset);
    }
    return null;
  }

  private static @Nullable JsonLiteral findVersionValueElement(@NotNull JsonFile file) {
    // A JSON file may hold several top-level values; non-objects are skipped, and the first object
    // that has a version key decides the result.
    for (JsonValue root : file.getAllTopLevelValues()) {
      JsonObject rootObj = ObjectUtils.tryCast(root, JsonObject.class);
      if (rootObj != null) {
        JsonProperty version = rootObj.findProperty(VERSION_NAME);
        if (version != null) {
          // Null when the value is not a literal, such as an object or array; the loop still ends
          // here and does not look at later top-level objects.
          return ObjectUtils.tryCast(version.getValue(), JsonLiteral.class);
        }
      }
    }
    return null;
  }
}
