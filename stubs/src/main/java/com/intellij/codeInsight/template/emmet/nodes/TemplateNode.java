// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.nodes;

import com.intellij.codeInsight.template.emmet.tokens.TemplateToken;
import org.jetbrains.annotations.NotNull;

/**
 * A node that expands one template token.
 */
public class TemplateNode extends ZenCodingNode {
  private final TemplateToken myTemplateToken;

  public TemplateNode(@NotNull TemplateToken templateToken) {
    myTemplateToken = templateToken;
  }

  @NotNull
  public TemplateToken getTemplateToken() {
    return myTemplateToken;
  }
}
