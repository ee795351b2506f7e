/*
 * Supplies ES6 handlers by overriding only keyword completion to return an
 * ES6CompletionKeywordsContributor, leaving every other handler to JSHandlersFactory.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.javascript.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;

import org.jetbrains.annotations.NotNull;

public class ES6HandlersFactory extends JSHandlersFactory {
  @Override
  public @NotNull JSCompletionKeywordsContributor newCompletionKeywordsContributor() {
    return new ES6CompletionKeywordsContributor();
  }
}
