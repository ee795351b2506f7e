/*
 * Turns escaped newline sequences in a template literal's string parts into real line breaks, and
 * is offered only when some string part contains backslash-n.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSStringTemplateConvertToMultiLineIntention extends JSStringTemplateConvertVisibilityOfLineSeparatorsIntention {

  protected boolean isAcceptable(final boolean hasNewlines, final boolean hasEscapedNewLines) {
    return hasEscapedNewLines;
  }

  @NotNull
  protected String replaceStringPart(@NotNull final String part) {
    // A backslash always consumes the character after it, so an escaped backslash followed by n is
    // copied unchanged, while a lone backslash-n becomes a newline; a trailing backslash with
    // nothing after it is copied as is.
    final StringBuilder result = new StringBuilder(part.length());
    for (int i = 0; i < part.length(); i++) {
      final char c = part.charAt(i);
      if (c == '\\' && i + 1 < part.length()) {
        final char next = part.charAt(++i);
        if (next == 'n') {
          result.append('\n');
        }
        else {
          result.append(c).append(next);
        }
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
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
