// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiReference;

/**
 * A reference that can be pointed at another element with bindToElement.
 */
public interface BindablePsiReference extends PsiReference {
}
