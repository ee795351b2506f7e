// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.templateLanguages;

import com.intellij.psi.PsiElement;

/**
 * A piece of a file that belongs to the other language of a template file.
 */
public interface OuterLanguageElement extends PsiElement {
}
