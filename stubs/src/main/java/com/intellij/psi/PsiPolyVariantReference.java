// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A reference that may resolve to several elements.
 */
public interface PsiPolyVariantReference extends PsiReference {
  @NotNull
  ResolveResult[] multiResolve(boolean incompleteCode);
}
