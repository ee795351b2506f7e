// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.nodes.TemplateNode;
import com.intellij.codeInsight.template.emmet.nodes.ZenCodingNode;
import com.intellij.codeInsight.template.emmet.tokens.TemplateToken;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Parses Emmet abbreviations for XML. Only a single tag or template name is understood here (no operators).
 */
public class XmlEmmetParser {
  private final List<ZenCodingToken> myTokens;
  protected final CustomTemplateCallback myCallback;
  protected final ZenCodingGenerator myGenerator;

  public XmlEmmetParser(@NotNull List<ZenCodingToken> tokens,
                        @NotNull CustomTemplateCallback callback,
                        @NotNull ZenCodingGenerator generator,
                        boolean surroundWithTemplate) {
    myTokens = tokens;
    myCallback = callback;
    myGenerator = generator;
  }

  /**
   * A template node for a single template token, with the live template of its key when there is one; null otherwise.
   */
  @Nullable
  public ZenCodingNode parse() {
    if (myTokens.size() != 1 || !(myTokens.get(0) instanceof TemplateToken)) {
      return null;
    }
    TemplateToken token = (TemplateToken)myTokens.get(0);
    TemplateImpl template = myCallback.findApplicableTemplate(token.getKey());
    if (template != null && !setTemplate(token, template)) {
      return null;
    }
    return new TemplateNode(token);
  }

  @NotNull
  protected String getClassAttributeName() {
    return "class";
  }

  protected boolean setTemplate(TemplateToken token, TemplateImpl template) {
    token.setTemplate(template, myCallback);
    return true;
  }
}
