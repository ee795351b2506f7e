/*
 * Supplies Nashorn-specific reference resolving, completion item processing and type evaluation
 * through the JavaScript dialect handler factory. Each overridden method creates a fresh Nashorn
 * object on every call and passes its arguments through unchanged. All other handlers come from
 * the base factory.
 */
package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.nashorn.resolve.NashornJSQualifiedItemProcessor;
import com.intellij.lang.javascript.nashorn.resolve.NashornJSReferenceExpressionResolver;
import com.intellij.lang.javascript.nashorn.resolve.NashornJSTypeEvaluator;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;

public class NashornJSSpecificHandlersFactory extends JSDialectSpecificHandlersFactory {
  @Override
  public @NotNull ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(
    JSReferenceExpressionImpl referenceNode,
    boolean preferFunctions) {
    // The resolver plugs into ResolveCache as a poly-variant resolver, so one reference can
    // resolve to several targets; preferFunctions is forwarded as given.
    return new NashornJSReferenceExpressionResolver(referenceNode, preferFunctions);
  }

  @Override
  public @NotNull QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(
    ResultSink sink,
    PsiFile inWhere) {
    // The processor collects completion candidates into sink for the file inWhere.
    return new NashornJSQualifiedItemProcessor<>(sink, inWhere);
  }

  @Override
  public @NotNull JSTypeEvaluator newTypeEvaluator(@NotNull JSEvaluateContext context,
                                                   @NotNull JSTypeProcessor evaluateProcessor) {
    // Type evaluation runs in the given context and reports the types it finds through
    // evaluateProcessor.
    return new NashornJSTypeEvaluator(context, evaluateProcessor);
  }
}
