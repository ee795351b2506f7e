// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A comment.
 */
public interface PsiComment extends PsiElement {
  @NotNull
  IElementType getTokenType();
}
