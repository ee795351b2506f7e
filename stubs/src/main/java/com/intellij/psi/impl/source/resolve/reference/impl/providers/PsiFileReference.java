// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiPolyVariantReference;

/**
 * A reference to a file or directory.
 */
public interface PsiFileReference extends PsiPolyVariantReference {
}
