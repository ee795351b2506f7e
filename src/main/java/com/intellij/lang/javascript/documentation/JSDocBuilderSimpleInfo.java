package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation data gathered from a doc comment for one item (a return value, a thrown type, a
 * parameter...): a type and a description.
 * <p>
 * The description is kept raw while the comment is read: line breaks are plain '\n' characters
 * and code blocks ({@code <pre>} or fenced) stand in it as placeholder keys, each mapped to the
 * info collecting the block's text. {@link #getFinalDescription()} turns it into HTML.
 */
class JSDocBuilderSimpleInfo {
  /**
   * Static and shared by all infos: merging copies another info's keys into this map, so keys must
   * never repeat across infos.
   */
  private static final AtomicInteger ourBlockCounter = new AtomicInteger();
  private static final String BLOCK_KEY_PREFIX = "!!!JSDOC_BLOCK_";
  private static final String BLOCK_KEY_SUFFIX = "!!!";
  private static final String BREAK = "<br>";

  @Nullable JSType type;
  boolean hasFiredEvents;
  @Nullable String namespace;

  private final StringBuilder myDescription = new StringBuilder();
  private final Map<String, JSDocBuilderSimpleInfo> myBlocks = new LinkedHashMap<>();

  boolean hasType() {
    return type != null;
  }

  boolean hasDescription() {
    return !StringUtil.isEmptyOrSpaces(myDescription);
  }

  /**
   * The type as HTML with links to the named types, highlighted in the context when there is one.
   */
  @NotNull
  String getTypeString(@Nullable PsiElement context) {
    return JSHtmlHighlightingUtil.getTypeHtmlHighlighting(type, context, hasFiredEvents).toString();
  }

  /**
   * Adds a line of text. Text following other text on the same line gets a separating space; the
   * "-" that separates a tag name from its description is dropped at the start.
   */
  void appendDescription(@Nullable String text) {
    if (text == null) return;
    if (myDescription.length() == 0) {
      text = text.trim();
      // The "-" after a tag name is dropped: "- the value" becomes "the value", and a lone "-"
      // leaves nothing to add.
      if (text.startsWith("- ") || text.equals("-")) {
        text = text.substring(1).trim();
      }
      if (text.isEmpty()) return;
    }
    else if (myDescription.charAt(myDescription.length() - 1) != '\n' && !text.isEmpty() &&
             !Character.isWhitespace(myDescription.charAt(myDescription.length() - 1)) && !Character.isWhitespace(text.charAt(0))) {
      myDescription.append(' ');
    }
    myDescription.append(text);
  }

  /**
   * Adds line breaks before the next text; nothing is added to an empty description.
   */
  void appendNewLines(int count) {
    // This keeps a description from starting with line breaks.
    if (myDescription.length() == 0) return;
    for (int i = 0; i < count; i++) {
      myDescription.append('\n');
    }
  }

  /**
   * Adds the text as a paragraph of its own (the text of a description tag).
   */
  void appendBlockDescription(@Nullable String text) {
    if (StringUtil.isEmptyOrSpaces(text)) return;
    if (hasDescription()) {
      // All trailing whitespace is trimmed first, so exactly two '\n' separate the paragraphs and
      // render as <p>.
      trimTrailingNewLines();
      appendNewLines(2);
    }
    appendDescription(text);
  }

  void resetDescription() {
    myDescription.setLength(0);
    myBlocks.clear();
  }

  /**
   * Takes over the raw description and the code blocks of another info, after the own text.
   */
  void mergeRawDescriptionAndPlaceHolders(@NotNull JSDocBuilderSimpleInfo other) {
    if (!other.hasDescription()) return;
    if (hasDescription()) {
      trimTrailingNewLines();
      appendNewLines(2);
    }
    myDescription.append(other.myDescription);
    myBlocks.putAll(other.myBlocks);
  }

  /**
   * Puts a code block at the current end of the description, on a line of its own; the block
   * collects its text afterwards.
   */
  void addBlock(@NotNull JSDocBuilderSimpleInfo block) {
    String key = BLOCK_KEY_PREFIX + ourBlockCounter.incrementAndGet() + BLOCK_KEY_SUFFIX;
    // The key stands on a line of its own, so the breaks around it can be stripped when rendering.
    if (myDescription.length() > 0 && myDescription.charAt(myDescription.length() - 1) != '\n') {
      myDescription.append('\n');
    }
    myDescription.append(key).append('\n');
    myBlocks.put(key, block);
  }

  /**
   * Adds the text as it is, without separators.
   */
  void appendRawText(@NotNull String text) {
    myDescription.append(text);
  }

  @NotNull
  String getRawDescription() {
    return myDescription.toString();
  }

  /**
   * The description as HTML: one line break gives a break, more give a new paragraph; code blocks
   * are put in place of their keys.
   */
  @NotNull
  String getFinalDescription() {
    // Trimming means leading and trailing line breaks produce no tags.
    String text = myDescription.toString().trim();
    if (text.isEmpty()) return "";
    StringBuilder result = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '\n') {
        int count = 0;
        // '\r' is skipped but not counted, so "\r\n" is one break, while "\n\r\n" counts two.
        while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
          if (text.charAt(i) == '\n') count++;
          i++;
        }
        // "a\nb" gives "a<br>b", and "a\n\nb" gives "a<p>b".
        result.append(count > 1 ? "<p>" : BREAK);
        continue;
      }
      result.append(c);
      i++;
    }
    String html = result.toString();
    for (Map.Entry<String, JSDocBuilderSimpleInfo> entry : myBlocks.entrySet()) {
      String key = entry.getKey();
      // a block is a paragraph of its own: the breaks around its key are not needed
      html = StringUtil.replace(html, BREAK + key, key);
      html = StringUtil.replace(html, "<p>" + key, key);
      html = StringUtil.replace(html, key + BREAK, key);
      // The breaks around the key are removed before the key is swapped for the block's HTML, so
      // the block's own breaks are left alone.
      html = StringUtil.replace(html, key, entry.getValue().getFinalDescription());
    }
    return html;
  }

  private void trimTrailingNewLines() {
    int length = myDescription.length();
    while (length > 0 && Character.isWhitespace(myDescription.charAt(length - 1))) {
      length--;
    }
    myDescription.setLength(length);
  }
}
