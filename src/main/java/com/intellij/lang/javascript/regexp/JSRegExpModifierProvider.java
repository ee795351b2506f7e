/*
 * Derives java.util.regex.Pattern flag bits from the letters after the last slash of a JavaScript
 * regex literal, mapping only i and m and ignoring any other letter.
 */
package com.intellij.lang.javascript.regexp;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.regex.Pattern;

import org.intellij.lang.regexp.RegExpModifierProvider;

public class JSRegExpModifierProvider implements RegExpModifierProvider {

  @Override
  public int getFlags(PsiElement elementInHost, PsiFile regexp) {
    int flags = 0;
    if (!(elementInHost instanceof JSLiteralExpression)) {
      return flags;
    }
    final String text = elementInHost.getText();
    final int slash = text.lastIndexOf('/');
    // An index of -1 (no slash) or 0 leaves no flag part, so no flags are returned.
    if (slash <= 0) {
      return flags;
    }
    // For "/ab/gi" the last slash is at 3, giving "gi" and only CASE_INSENSITIVE.
    final String modifiers = text.substring(slash + 1);
    if (modifiers.contains("i")) {
      flags |= Pattern.CASE_INSENSITIVE;
    }
    if (modifiers.contains("m")) {
      flags |= Pattern.MULTILINE;
    }
    return flags;
  }
}
