/*
 * Does the reverse conversion: it is offered when a template literal's string part holds a real
 * line break, and it rewrites each newline character as the two-character escape backslash-n.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSStringTemplateConvertToVisibleSeparatorsIntention extends JSStringTemplateConvertVisibilityOfLineSeparatorsIntention {

  protected boolean isAcceptable(final boolean hasNewlines, final boolean hasEscapedNewlines) {
    return hasNewlines;
  }

  @NotNull
  protected String replaceStringPart(@NotNull final String part) {
    // Each newline character is replaced, so a part holding a line break between a and b becomes
    // a, backslash, n, b.
    return StringUtil.replace(part, "\n", "\\n");
  }

  @Override
  @NotNull
  public String getText() {
    return JSBundle.message("js.string.template.line.separators.visible");
  }


  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.string.template.line.separators.visible.family.name");
  }
}
