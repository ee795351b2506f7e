package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSStringTemplateConvertToMultiLineIntention extends JSStringTemplateConvertVisibilityOfLineSeparatorsIntention {

  /**
   * Offered only when a template contains literal "\n" escape sequences.
   */
  protected boolean isAcceptable(final boolean hasNewlines, final boolean hasEscapedNewLines) {
    return hasEscapedNewLines;
  }

  @NotNull
  protected String replaceStringPart(@NotNull final String part) {
    // Turns every two-character escape into a real line break inside the template text.
    return StringUtil.replace(part, "\\n", "\n");
  }

  @NotNull
  public String getText() {
    return JSBundle.message("js.string.template.line.separators.multispan");
  }

  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.string.template.line.separators.multispan.family.name");
  }
}
