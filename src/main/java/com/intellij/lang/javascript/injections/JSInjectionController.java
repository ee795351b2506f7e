/*
 * Decides whether a JavaScript string literal should get CSS injected and whether an element's
 * concatenated text looks like HTML. The CSS path needs the literal to be in a CSS context and its
 * quoted text to pass a chain of rejections. The HTML path skips ActionScript and looks at only
 * the first '<' in the text; its answer is cached on the element.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;

import org.jetbrains.annotations.NotNull;

public class JSInjectionController {
  private JSInjectionController() {
  }

  public static boolean willInjectCss(@NotNull PsiElement languageInjectionHost) {
    JSLiteralExpression jsLiteralExpression = languageInjectionHost instanceof JSLiteralExpression ? (JSLiteralExpression)languageInjectionHost : null;
    if (jsLiteralExpression == null) {
      return false;
    }

    if (JavaScriptReferenceContributor.isLiteralInCssContext(jsLiteralExpression, false)) {
      return checkValidAndNontrivialCss(JSInjectionUtil.getQuotedLiteralText(jsLiteralExpression));
    }
    return false;
  }

  private static boolean checkValidAndNontrivialCss(final String text) {
    // this is not valid CSS
    if (StringUtil.containsChar(text, '?')) return false;
    if (StringUtil.containsChar(text, '%')) return false;
    if (text.contains("##")) return false;
    // A lone '#' or '.' is only a selector prefix with no name, so it is rejected.
    if (text.length() == 1 && (text.charAt(0) == '#' || text.charAt(0) == '.')) return false;

    if (StringUtil.containsChar(text, '#')) {
      // reject text where a '#' directly follows '='
      int diesIndex = text.indexOf('#');
      // Skips each '#' that is at index 0 or not directly after '='; it ends at the first "=#"
      // (e.g. "a=#b" stops at 2, so false) or at -1.
      while(diesIndex == 0 ||
            (diesIndex > 0 && ((text.charAt(diesIndex - 1) == '\'') || (text.charAt(diesIndex - 1) != '=')))) {
        diesIndex = text.indexOf('#', diesIndex + 1);
      }
      if (diesIndex >= 0) {
        return false;
      }
    }

    if (text.contains("[]")) return false;

    // Only the first '=' is checked: "x= 5" skips the space, finds the digit '5', and returns
    // false.
    final int eqPos = text.indexOf('=');
    if (eqPos != -1) {
      int valuePos = eqPos + 1;
      while (valuePos < text.length() && Character.isWhitespace(text.charAt(valuePos))) valuePos++;

      if (valuePos < text.length() && Character.isDigit(text.charAt(valuePos))) {
        return false;
      }
    }

    if (JavaScriptReferenceContributor.isSimpleCss(text)) return false;

    return true;
  }

  private static final Key<ParameterizedCachedValue<Boolean, PsiElement>> WILL_INJECT_HTML_CACHE_KEY = Key.create("willInjectHtml");

  public static boolean willInjectHtml(@NotNull PsiElement topElement) {
    // The element is passed both as the parameter and as the only dependency, so the result is
    // recomputed after it changes.
    return CachedValuesManager.getManager(topElement.getProject()).getParameterizedCachedValue(topElement, WILL_INJECT_HTML_CACHE_KEY,
                                                                                                     t -> new CachedValueProvider.Result(willInjectInJSInternal(t), t),
                                                                                                     false, topElement);
  }

  private static boolean willInjectInJSInternal(@NotNull PsiElement topElement) {
    if (DialectDetector.isActionScript(topElement)) return false;

    if (topElement.textContains('<')) {
      // Parts are joined first, so a tag split across a string concatenation is still seen.
      final String text = JSInjectionUtil.getConcatenationText(JSInjectionUtil.getConcatenationParts(topElement));

      final int length = text.length();
      int tagStart = text.indexOf('<');
      // Needs a letter, "/letter", "!--" or "!d"/"!D" after the first '<', and some '>' after it.
      // "a<b>" gives tagStart 1 and 'b', then '>' at 3, so true. "1 < 2 >" gives false, because
      // later '<' characters are never tried.
      return tagStart >= 0 &&
        (tagStart < length - 1 && Character.isLetter(text.charAt(tagStart + 1)) ||
         tagStart < length - 2 && text.charAt(tagStart + 1) == '/' && Character.isLetter(text.charAt(tagStart + 2)) ||
         tagStart < length - 3 && text.charAt(tagStart + 1) == '!' && text.charAt(tagStart + 2) == '-' && text.charAt(tagStart + 3) == '-' ||
         tagStart < length - 2 && text.charAt(tagStart + 1) == '!' && (text.charAt(tagStart + 2) == 'd' || text.charAt(tagStart + 2) == 'D')) && text.indexOf('>', tagStart) > 0;
    }
    return false;
  }
}
