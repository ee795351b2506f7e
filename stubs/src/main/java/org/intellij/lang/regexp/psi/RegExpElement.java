// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface RegExpElement extends PsiElement {
  @NotNull
  String getUnescapedText();
}
