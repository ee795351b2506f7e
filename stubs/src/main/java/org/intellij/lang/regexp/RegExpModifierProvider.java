// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface RegExpModifierProvider {
  int getFlags(PsiElement elementInHost, PsiFile regexp);
}
