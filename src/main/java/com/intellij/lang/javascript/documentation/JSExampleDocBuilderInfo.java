package com.intellij.lang.javascript.documentation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The code of an {@code @example} tag: the lines after the tag, shown highlighted as code of the
 * language of the documented element. A {@code <caption>} on the tag line titles the example.
 */
class JSExampleDocBuilderInfo extends JSPreDocBuilderInfo {
  private static final String CAPTION_START = "<caption>";
  private static final String CAPTION_END = "</caption>";

  @Nullable private final String myCaption;
  @Nullable private final PsiElement myContext;

  JSExampleDocBuilderInfo(@Nullable String tagLineContent, @Nullable PsiElement context) {
    myContext = context;
    String firstLine = StringUtil.notNullize(tagLineContent);
    String caption = null;
    int captionStart = firstLine.indexOf(CAPTION_START);
    int captionEnd = firstLine.indexOf(CAPTION_END);
    // Only the first caption pair counts, and only when the closing tag follows the opening one;
    // otherwise the tag line stays as code, tags included.
    if (captionStart >= 0 && captionEnd > captionStart) {
      caption = firstLine.substring(captionStart + CAPTION_START.length(), captionEnd).trim();
      // Text around the caption stays as the first code line, e.g. "<caption>Use</caption> f()"
      // gives caption "Use" and code "f()".
      firstLine = firstLine.substring(0, captionStart) + firstLine.substring(captionEnd + CAPTION_END.length());
    }
    myCaption = StringUtil.nullize(caption);
    if (!StringUtil.isEmptyOrSpaces(firstLine)) {
      appendDescription(firstLine.trim());
    }
  }

  @Nullable
  String getCaption() {
    return myCaption;
  }

  /**
   * The code highlighted like the language of the context element, or escaped when it cannot be.
   */
  @NotNull
  @Override
  String getFinalDescription() {
    String code = getCodeText();
    // Empty code yields no empty pre block.
    if (code.isEmpty()) return "";
    // A missing or invalid context, or failed highlighting, falls back to escaped plain code.
    CharSequence highlighted =
      myContext != null && myContext.isValid() ? JSHtmlHighlightingUtil.tryGetHtmlHighlighting(myContext, code, null, 0, code.length()) : null;
    return "<pre>" + (highlighted != null ? highlighted : StringUtil.escapeXmlEntities(code)) + "</pre>";
  }
}
