// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

/**
 * White space between tokens.
 */
public interface PsiWhiteSpace extends PsiElement {
}
