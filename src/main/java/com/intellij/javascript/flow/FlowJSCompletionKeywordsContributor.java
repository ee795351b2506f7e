/*
 * Keyword completion for Flow files, built on ES6 keyword completion with interface keywords, a
 * fixed list of predefined type names and Flow declaration keywords added. process runs the ES6
 * step, the interface step and the predefined-type step in order and returns false as soon as one
 * signals to stop.
 */
package com.intellij.javascript.flow;

import com.intellij.lang.javascript.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.typescript.completion.TypeScriptCompletionKeywordsContributor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSCompletionKeywordsContributor extends ES6CompletionKeywordsContributor {
  @Override
  public boolean process(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context) {
    if (!super.process(consumer, context)) return false;

    PsiElement parent = context.getParent();

    if (!TypeScriptCompletionKeywordsContributor.addInterfaceKeywords(consumer, parent)) return false;

    // Only string, boolean, number, void and any are offered as predefined types; when they were
    // added, processing ends with false.
    if (TypeScriptCompletionKeywordsContributor.addPredefinedTypesInTypeContext(parent, consumer, "string", "boolean", "number", "void", "any")) return false;
    return true;
  }

  @Override
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer,
                                     @NotNull PsiElement context,
                                     @Nullable PsiElement parent) {
    super.appendSpecificKeywords(consumer, context, parent);

    // These four keywords are offered at non-context priority after whatever the ES6 contributor
    // appends for the position.
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "interface", "declare", "type", "module");
  }
}
