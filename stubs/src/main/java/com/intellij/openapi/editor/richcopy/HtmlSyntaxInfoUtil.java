// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.richcopy;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;

/**
 * Renders a text with the styles of the given ranges as HTML spans. There is no syntax highlighter
 * in the stand-in: only the ranges of the iterator are styled.
 */
public final class HtmlSyntaxInfoUtil {
  private HtmlSyntaxInfoUtil() {
  }

  @Nullable
  public static CharSequence getHtmlContent(@NotNull PsiFile file,
                                            @NotNull CharSequence text,
                                            @Nullable SyntaxInfoBuilder.RangeIterator ownRangeIterator,
                                            @NotNull EditorColorsScheme schemeToUse,
                                            int startOffset,
                                            int endOffset) {
    // The file and the scheme go unused here, while the host takes the default colors and font of
    // its HTML from the scheme.
    return render(text, ownRangeIterator, startOffset, endOffset);
  }

  @Nullable
  public static CharSequence getHtmlContent(@NotNull CharSequence text,
                                            @NotNull SyntaxInfoBuilder.RangeIterator ownRangeIterator,
                                            @NotNull EditorColorsScheme schemeToUse,
                                            int stopOffset) {
    // The scheme is ignored here too, so text outside the iterator's ranges is written with no
    // style at all.
    return render(text, ownRangeIterator, 0, stopOffset);
  }

  @NotNull
  private static CharSequence render(@NotNull CharSequence text, @Nullable SyntaxInfoBuilder.RangeIterator iterator,
                                     int startOffset, int endOffset) {
    StringBuilder result = new StringBuilder();
    int end = Math.min(endOffset, text.length());
    int offset = Math.max(0, startOffset);
    if (iterator != null) {
      while (!iterator.atEnd()) {
        iterator.advance();
        int rangeStart = Math.max(iterator.getRangeStart(), offset);
        int rangeEnd = Math.min(iterator.getRangeEnd(), end);
        if (rangeStart >= rangeEnd) continue;
        appendEscaped(result, text, offset, rangeStart);
        TextAttributes attributes = iterator.getTextAttributes();
        String style = attributes == null ? "" : style(attributes);
        if (style.isEmpty()) {
          appendEscaped(result, text, rangeStart, rangeEnd);
        }
        else {
          result.append("<span style=\"").append(style).append("\">");
          appendEscaped(result, text, rangeStart, rangeEnd);
          result.append("</span>");
        }
        offset = rangeEnd;
      }
      iterator.dispose();
    }
    appendEscaped(result, text, offset, end);
    return result;
  }

  @NotNull
  private static String style(@NotNull TextAttributes attributes) {
    StringBuilder style = new StringBuilder();
    Color foreground = attributes.getForegroundColor();
    if (foreground != null) {
      style.append(String.format("color:#%02x%02x%02x;", foreground.getRed(), foreground.getGreen(), foreground.getBlue()));
    }
    Color background = attributes.getBackgroundColor();
    if (background != null) {
      style.append(String.format("background-color:#%02x%02x%02x;", background.getRed(), background.getGreen(), background.getBlue()));
    }
    if ((attributes.getFontType() & Font.BOLD) != 0) style.append("font-weight:bold;");
    if ((attributes.getFontType() & Font.ITALIC) != 0) style.append("font-style:italic;");
    return style.toString();
  }

  private static void appendEscaped(@NotNull StringBuilder result, @NotNull CharSequence text, int start, int end) {
    for (int i = start; i < end; i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<' -> result.append("&lt;");
        case '>' -> result.append("&gt;");
        case '&' -> result.append("&amp;");
        case '"' -> result.append("&quot;");
        default -> result.append(c);
      }
    }
  }
}
