// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A place where the parser reported a syntax error.
 */
public interface PsiErrorElement extends PsiElement {
  @NotNull
  String getErrorDescription();
}
