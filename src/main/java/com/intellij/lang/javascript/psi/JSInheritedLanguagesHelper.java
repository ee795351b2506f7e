package com.intellij.lang.javascript.psi;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.util.SideEffectChecker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets languages built on JavaScript, which are no dialects of it, change what the analysis of
 * their code does. Only the dialects are plain JavaScript here; any other language that is a kind of
 * JavaScript keeps the analysis to what surely holds for it.
 */
public final class JSInheritedLanguagesHelper {
  private JSInheritedLanguagesHelper() {
  }

  /**
   * A null element never counts. True only for a language that is a kind of JavaScript but is
   * neither JavaScript itself nor a dialect.
   */
  private static boolean isInheritedLanguage(@Nullable PsiElement element) {
    if (element == null) return false;
    final Language language = element.getLanguage();
    return !(language instanceof JSLanguageDialect) && language != JavascriptLanguage.INSTANCE &&
           language.isKindOf(JavascriptLanguage.INSTANCE);
  }

  /**
   * The language whose parser takes code made for the element, e.g. a comment.
   */
  @NotNull
  public static Language getLanguage(@NotNull PsiElement element) {
    final Language language = element.getLanguage();
    // An element of a language outside the JavaScript family, e.g. in a comment, falls back to
    // plain JavaScript.
    return language.isKindOf(JavascriptLanguage.INSTANCE) ? language : JavascriptLanguage.INSTANCE;
  }

  /**
   * A literal kind that the language gives the token: the tokens of languages built on JavaScript
   * that are no literals of JavaScript are of no kind it knows; null leaves the kind to JavaScript.
   */
  @Nullable
  public static JSLiteralExpressionKind getCustomLiteralKind(@NotNull JSLiteralExpression literal, @NotNull IElementType tokenType) {
    // JavaScript tokens keep their usual kind even inside an inherited language; only the
    // language's own tokens become UNKNOWN.
    if (!isInheritedLanguage(literal) || tokenType.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) return null;
    return JSLiteralExpressionKind.UNKNOWN;
  }

  public static boolean supportsJavaScriptInjections(@NotNull PsiElement host) {
    // True for JavaScript, its dialects and unrelated languages alike; only inherited languages
    // refuse injections.
    return !isInheritedLanguage(host);
  }

  /**
   * Whether the language lets the expression be assigned to, beyond what JavaScript allows.
   */
  public static boolean isLHSExpression(@NotNull JSExpression expression) {
    // Always false here, so only JavaScript's own assignment rules apply.
    return false;
  }

  /**
   * Whether the expression cannot stand as a statement of its own in the language: in JavaScript,
   * one that does nothing, with no call, assignment or other side effect in it.
   */
  public static boolean isBadExpressionStatement(@NotNull JSExpression expression) {
    // An inherited language never flags an expression statement; elsewhere, only one without side
    // effects is flagged.
    return !isInheritedLanguage(expression) && !SideEffectChecker.mayHaveSideEffects(expression);
  }

  public static boolean isRemoveUnnecessaryParenthesesEnabled(@NotNull PsiElement element) {
    // False for inherited languages, so this is offered only for JavaScript, its dialects and
    // unrelated languages.
    return !isInheritedLanguage(element);
  }

  public static boolean isSimplifyBooleanFixEnabled(@NotNull PsiElement element) {
    return !isInheritedLanguage(element);
  }

  /**
   * Whether calling a constructor without new is a mistake in the language of the call.
   */
  public static boolean constructorCallWithoutNewActual(@NotNull JSCallExpression call) {
    // In an inherited language, a call without new is not reported as a mistake.
    return !isInheritedLanguage(call);
  }
}
