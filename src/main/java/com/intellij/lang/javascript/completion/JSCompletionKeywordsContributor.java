/*
 * Supplies JavaScript keyword completion hooks: process returns true without touching the
 * consumer, the two append methods each pass one fixed keyword to the consumer at non-context
 * priority, and createInsertHandlerForKeyword maps a keyword's text to one of the shared handlers
 * in JSKeywordInsertHandlers.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompletionKeywordsContributor {
  public boolean process(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context) {
    return true;
  }

  @SuppressWarnings("UnusedParameters")
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer,
                                     @NotNull PsiElement context,
                                     @Nullable PsiElement grandParent) {
    // "let" is passed with the flag true, while "undefined" in the expression-context method is
    // passed with false.
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "let");
  }

  public void appendExpressionContextKeywords(@NotNull KeywordCompletionConsumer consumer,
                                              @NotNull PsiElement context,
                                              @Nullable PsiElement grandParent) {
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "undefined");
  }

  @Nullable
  public InsertHandler<LookupElement> createInsertHandlerForKeyword(String keywordText) {
    // A switch on a String calls hashCode on it, so a null keywordText throws NullPointerException
    // here.
    switch (keywordText) {
      case "function":
        return JSKeywordInsertHandlers.FUNCTION_KEYWORD_INSERT_HANDLER;
      case "return":
        return JSKeywordInsertHandlers.RETURN_INSERT_HANDLER;
      // Cases fall through in groups, so "for", "if" and "while" all share one handler.
      case "for":
      case "if":
      case "while":
        return JSKeywordInsertHandlers.STATEMENT_WITH_PARENS_INSERT_HANDLER;
      case "do":
      case "try":
      case "finally":
        return JSKeywordInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER;
      case "catch":
        return JSKeywordInsertHandlers.CATCH_BLOCK_INSERT_HANDLER;
      case "with":
      case "switch":
        return JSKeywordInsertHandlers.STATEMENT_WITH_PARENS_AND_BLOCK_INSERT_HANDLER;
    }
    // Any keyword not listed, such as "var", gets no insert handler.
    return null;
  }
}
