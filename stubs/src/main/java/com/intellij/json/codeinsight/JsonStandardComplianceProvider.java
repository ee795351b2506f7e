// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.codeinsight;

import com.intellij.psi.PsiComment;
import org.jetbrains.annotations.NotNull;

public abstract class JsonStandardComplianceProvider {
  public boolean isCommentAllowed(@NotNull PsiComment comment) {
    return false;
  }
}
