// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.psi.search.GlobalSearchScope;

/**
 * A file made of a piece of code, parsed in the context of another element.
 */
public interface PsiCodeFragment extends PsiFile {
  void forceResolveScope(GlobalSearchScope scope);

  GlobalSearchScope getForcedResolveScope();
}
