/*
 * Inserts underscore digit separators into a numeric literal under the caret in ES6 or TypeScript
 * code. LiteralKind classifies the literal text by prefix and shape, and the kind fixes how many
 * prefix characters are skipped, the group width and the message key. isAvailable rejects octal
 * forms, literals that already contain separators and literals too short to need grouping, and it
 * stores the per-kind label in myText, which getText returns. invoke classifies the text again,
 * and transform rebuilds the literal with separators while keeping any sign, radix prefix,
 * trailing n and fractional or exponent part.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSSeparateDigitsIntention extends JavaScriptIntention {
  /**
   * Holds the label set by the latest successful isAvailable; until then it is the generic
   * separate-digits message.
   */
  private String myText = JSBundle.message("js.separate.digits");

  enum LiteralKind {
    Boolean,
    LargeBoolean,
    Hex,
    LargeHex,
    Dec,
    Oct,
    ObsoleteOct,
    ComplicatedDec;

    /**
     * The trailing n of a BigInt is dropped first. Binary literals with more than 16 digits and
     * hex literals with more than 8 count as large, so 0xFFFFFFFFF, with 9 digits, is LargeHex.
     * The hex prefix is tested before the decimal check, so its e and E digits are never read as
     * exponents.
     */
    public static LiteralKind fromLiteralText(String text) {
      text = StringUtil.trimEnd(text, "n");
      if (StringUtil.startsWithIgnoreCase(text, "0b")) {
        return text.length() - 2 > 16 ? LargeBoolean : Boolean;
      }
      if (StringUtil.startsWithIgnoreCase(text, "0x")) {
        return text.length() - 2 > 8 ? LargeHex : Hex;
      }
      if (StringUtil.startsWithIgnoreCase(text, "0o")) {
        return LiteralKind.Oct;
      }
      // A leading zero followed by an octal digit is the legacy octal form, such as 017.
      if (text.length() >= 2 && text.charAt(0) == '0' && StringUtil.isOctalDigit(text.charAt(1))) {
        return LiteralKind.ObsoleteOct;
      }
      // A decimal with a point or exponent, such as 1234.5 or 1e10, is ComplicatedDec.
      return getComplicatedPartIndex(text) != -1 ? LiteralKind.ComplicatedDec : LiteralKind.Dec;

    }

    /**
     * Binary digits are grouped as nibbles (4) or bytes (8), and hex digits as bytes (2) or words
     * (4). Octal kinds have no key and throw here, so callers must check isUnsupported first.
     */
    public String getBundleId() {
      switch (this) {
        case Boolean:
          return "js.separate.nibbles";
        case LargeBoolean:
          return "js.separate.bytes";
        case Hex:
          return "js.separate.bytes";
        case LargeHex:
          return "js.separate.words";
        case Dec:
          return "js.separate.thousands";
        case ComplicatedDec:
          return "js.separate.thousands.in.integer.part";
        default:
          throw new NotImplementedError(toString());
      }
    }

    /**
     * Counts the radix-prefix characters left ungrouped: 2 for 0b and 0x, 0 for decimal; octal
     * kinds throw.
     */
    public int getStartOffset() {
      switch (this) {
        case Boolean:
        case LargeBoolean:
        case Hex:
        case LargeHex:
          return 2;
        case Dec:
        case ComplicatedDec:
          return 0;
        default:
          throw new NotImplementedError(toString());
      }
    }

    public int getSeparationSize() {
      switch (this) {
        case Boolean:
          return 4;
        case LargeBoolean:
          return 8;
        case Hex:
          return 2;
        case LargeHex:
          return 4;
        case Dec:
        case ComplicatedDec:
          return 3;
        default:
          throw new NotImplementedError(toString());
      }
    }

    public boolean isUnsupported() {
      return this == Oct || this == ObsoleteOct;
    }
  }

  /**
   * Returns the index of the first ., e or E, where the integer part ends, or -1 if there is none.
   */
  private static int getComplicatedPartIndex(String text) {
    return StringUtil.indexOfAny(text, "eE.");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }

    PsiElement parent = element.getParent();
    boolean available = parent instanceof JSLiteralExpression && ((JSLiteralExpression)parent).isNumericLiteral() &&
                        (DialectDetector.isES6(element) || DialectDetector.isTypeScript(element));
    if (!available) return false;

    String text = StringUtil.trimEnd(parent.getText(), "n");

    // Literals that already contain separators are not offered the intention again.
    if (text.indexOf('_') != -1) return false;

    LiteralKind kind = LiteralKind.fromLiteralText(text);

    if (kind.isUnsupported()) return false;

    if (kind == LiteralKind.ComplicatedDec) {
      int index = getComplicatedPartIndex(text);
      assert index != -1;
      // Only the integer part is measured, so 12345.67 counts as 12345 and 1.5e10 as 1.
      text = text.substring(0, index);
    }

    // Grouping needs more digits than one group holds: 1000 (4 > 3) qualifies, but 100 and 0xFF (2
    // digits, width 2) do not.
    if (text.length() - kind.getStartOffset() <= kind.getSeparationSize()) {
      return false;
    }

    myText = JSBundle.message(kind.getBundleId());

    return true;
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement parent = element.getParent();

    assert parent instanceof JSLiteralExpression;

    String text = parent.getText();

    // fromLiteralText trims the n itself, so the raw literal text can be passed here.
    LiteralKind literalKind = LiteralKind.fromLiteralText(text);

    JSLiteralExpression result = transform(text, literalKind, parent);
    ((JSLiteralExpression)parent).replace(result);
  }

  private static JSLiteralExpression transform(String text, LiteralKind kind, PsiElement element) {
    String postfix = "";
    int offset;
    // A BigInt n suffix, or for ComplicatedDec the tail starting at the first . or e, is set aside
    // and appended again unchanged.
    if (text.endsWith("n")) {
      postfix = "n";
      text = text.substring(0, text.length() - 1);
    }
    if (kind == LiteralKind.ComplicatedDec) {
      int index = getComplicatedPartIndex(text);
      assert index != -1;
      postfix = text.substring(index);
      text = text.substring(0, index);
    }

    // The sign and radix prefix are copied as they are, and offset ends up pointing at the first
    // digit.
    offset = text.startsWith("-") ? 1 : 0;
    offset += kind.getStartOffset();

    String prefix = text.substring(0, offset);

    StringBuilder newString = new StringBuilder();

    // Walks digits right to left, inserting a separator after every group
    for (int i = text.length() - 1, j = 0; i > offset; i--, j++) {
      newString.insert(0, text.charAt(i));
      // j counts the digits already placed, and after each full group an underscore goes in front;
      // for 0xFFFF with width 2, the loop builds F_FF.
      if ((j + 1) % kind.getSeparationSize() == 0) {
        newString.insert(0, '_');
      }
    }

    // The leading digit is added outside the loop so that no separator can come before it: for
    // 123456 the loop builds 23_456 and this step gives 123_456, while a loop that reached index 0
    // would add a leading underscore.
    newString.insert(0, text.charAt(offset));
    newString.insert(0, prefix);
    newString.append(postfix);

    return JSPsiElementFactory.createJSExpression(newString.toString(), element, JSLiteralExpression.class);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.separate.digits");
  }
}
