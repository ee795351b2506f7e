// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No editor can be opened: nothing is returned.
 */
public final class EditorHelper {
  private EditorHelper() {
  }

  @Nullable
  public static Editor openInEditor(@NotNull PsiElement element) {
    // Always null in this stub, unlike IntelliJ, which opens the element's file and returns its
    // editor.
    return null;
  }
}
