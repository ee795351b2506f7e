// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class JsonElementVisitor extends PsiElementVisitor {
  public void visitProperty(@NotNull JsonProperty o) {
    visitElement(o);
  }
}
