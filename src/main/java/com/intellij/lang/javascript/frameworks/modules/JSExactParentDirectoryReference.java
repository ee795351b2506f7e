/*
 * Makes an exact file reference over the given file paths, with a null final super argument, whose
 * directoryOnly override always returns true.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class JSExactParentDirectoryReference extends JSExactFileReference implements JSParentReference {

  public JSExactParentDirectoryReference(@NotNull PsiElement host, @NotNull TextRange rangeInHost, @NotNull Collection<String> filePaths) {
    super(host, rangeInHost, filePaths, null);
  }

  @Override
  protected boolean directoryOnly() {
    return true;
  }
}
