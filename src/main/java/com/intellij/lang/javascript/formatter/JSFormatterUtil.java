package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.FormattingMode;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small decisions shared by the JavaScript formatting blocks.
 */
public final class JSFormatterUtil {
  private JSFormatterUtil() {
  }

  /**
   * Whether all items of a list wrap together once one does: "wrap always" and "chop down if long".
   */
  public static boolean shouldWrapEveryItem(int wrapSetting) {
    // The wrap settings are bit flags. Do-not-wrap (0) gives false, and chop-down-if-long
    // (WRAP_AS_NEEDED | WRAP_ON_EVERY_ITEM) gives true through its WRAP_ON_EVERY_ITEM bit.
    return (wrapSetting & (CommonCodeStyleSettings.WRAP_ALWAYS | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM)) != 0;
  }

  /**
   * Enter was just pressed after a comma of an argument or parameter list: the node after the
   * caret (often the closing parenthesis) stands where the next argument is going to be typed, so
   * it is indented and aligned as an argument.
   */
  public static boolean isEnterAtNewArgument(@NotNull FormattingMode mode, @Nullable ASTNode node) {
    // Applies only while the indent is adjusted on Enter; a full reformat keeps the normal rules.
    // A null node means nothing follows the caret.
    if (mode != FormattingMode.ADJUST_INDENT_ON_ENTER || node == null) return false;
    // Whitespace is skipped, so the line break Enter just inserted does not hide the comma.
    ASTNode previous = FormatterUtil.getPreviousNonWhitespaceSibling(node);
    return previous != null && previous.getElementType() == JSTokenTypes.COMMA;
  }
}
