/*
 * Supplies ES6 handlers for Flow, replacing only the completion keywords contributor with the Flow
 * one.
 */
package com.intellij.javascript.flow;

import com.intellij.lang.ecmascript6.ES6HandlersFactory;
import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;

import org.jetbrains.annotations.NotNull;

public class FlowJSHandlersFactory extends ES6HandlersFactory {
  @Override
  @NotNull
  public JSCompletionKeywordsContributor newCompletionKeywordsContributor() {
    // A new contributor is created on each call.
    return new FlowJSCompletionKeywordsContributor();
  }
}
