package com.intellij.lang.javascript.documentation;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The text of a preformatted block of a doc comment ({@code <pre>...</pre>} or a fenced {@code ```}
 * block). Lines are kept as they are; the block is shown in {@code <pre>}.
 */
class JSPreDocBuilderInfo extends JSDocBuilderSimpleInfo {
  static final String CODE_FENCE_PLACEHOLDER = "!!!CODE_FENCE!!!";
  private static final String FENCE = "```";

  /**
   * The text of the line before the opening marker at preStart.
   */
  @NotNull
  static String getTextBeforePre(@NotNull String line, int preStart) {
    // preStart is clamped to the line: a negative one gives an empty prefix, and one past the end
    // gives the whole line.
    return line.substring(0, Math.max(0, Math.min(preStart, line.length())));
  }

  /**
   * The part of the line inside the block: after the opening marker (preStart, prePrefix long) if
   * the line has one, up to the closing marker at preClose if the line has one. The language name
   * after an opening fence is not part of the body.
   */
  @NotNull
  static String getPreBody(@NotNull String line, int preStart, int prePrefix, int preClose) {
    // Without an opening marker the body starts at the beginning of the line, and a start past the
    // end is clamped to the length.
    int start = preStart >= 0 ? Math.min(preStart + prePrefix, line.length()) : 0;
    int end = preClose >= 0 ? preClose : line.length();
    // A closing marker at or before the start leaves no body, which also keeps substring from
    // failing.
    if (end <= start) return "";
    String body = line.substring(start, end);
    // A line that opens a fence with only one word after it, such as "```ts", names a language, so
    // nothing of it goes into the block.
    if (preStart >= 0 && preClose < 0 && prePrefix == FENCE.length() && line.startsWith(FENCE, preStart) &&
        StringUtil.isJavaIdentifier(body.trim())) {
      return "";
    }
    return body;
  }

  /**
   * The text of the line after the closing marker at preClose (preSuffix long).
   */
  @NotNull
  static String getTextAfterPre(@NotNull String line, int preClose, int preSuffix) {
    int start = preClose + preSuffix;
    return start >= line.length() ? "" : line.substring(start);
  }

  @Override
  void appendDescription(String text) {
    if (text != null) appendRawText(text);
  }

  @NotNull
  String getCodeText() {
    // Fences met inside the block were stored as the placeholder and become fences again only
    // here, once all the text is collected.
    String text = getRawDescription().replace(CODE_FENCE_PLACEHOLDER, FENCE);
    // Only leading line breaks are removed, so leading spaces of the first code line stay.
    return StringUtil.trimTrailing(StringUtil.trimLeading(text, '\n'));
  }

  @NotNull
  @Override
  String getFinalDescription() {
    String code = getCodeText();
    // A block with no code gives no output at all rather than an empty pre.
    return code.isEmpty() ? "" : "<pre>" + code + "</pre>";
  }
}
