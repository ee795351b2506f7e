// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.template.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TemplateFormatUtil {
  private TemplateFormatUtil() {
  }

  /**
   * The block of the template language's code in an outer element; no template language is formatted in the stand-in.
   */
  @Nullable
  public static Block buildTemplateLanguageBlock(@NotNull OuterLanguageElement outerLanguageElement, @NotNull CodeStyleSettings settings,
                                                 @Nullable Indent indent) {
    return null;
  }
}
