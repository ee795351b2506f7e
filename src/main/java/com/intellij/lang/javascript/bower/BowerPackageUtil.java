package com.intellij.lang.javascript.bower;

import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers about the package files of Bower.
 */
public final class BowerPackageUtil {
  /**
   * The file that describes a Bower package.
   */
  public static final String BOWER_JSON = "bower.json";

  /**
   * Not meant to be instantiated; all members are static.
   */
  private BowerPackageUtil() {
  }

  /**
   * The bower.json the element is in; null when it is in another file.
   */
  @Nullable
  public static JsonFile getContainingBowerJsonFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    // The name must match exactly, so a JSON file with any other name, or a bower.json that is not
    // a JsonFile, gives null.
    if (file instanceof JsonFile && BOWER_JSON.equals(file.getName())) {
      return (JsonFile)file;
    }
    return null;
  }
}
