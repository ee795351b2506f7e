// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

/**
 * Marks an element that is not written in any file's text.
 */
public interface SyntheticElement extends PsiElement {
}
