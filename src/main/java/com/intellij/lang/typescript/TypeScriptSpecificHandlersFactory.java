/*
 * Supplies the TypeScript variants of the JavaScript dialect handlers. Each factory method hands
 * back a TypeScript-specific evaluator, resolver or processor in place of the base one. The class
 * resolver, import handler and type helper come from shared singleton instances, while evaluators
 * and processors are built fresh per call around the caller's data, reference or context. The same
 * TypeScriptTypeEvaluationHelper.INSTANCE goes into every new type evaluator and is also returned
 * by getTypeEvaluationHelper, so both paths use one helper.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptFileCachedDataEvaluator;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceExpressionResolver;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeEvaluator;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.TypeScriptExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptTypeEvaluationHelper;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;

public class TypeScriptSpecificHandlersFactory extends JSDialectSpecificHandlersFactory {
  @Override
  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(final JSFileCachedData outCachedData) {
      // A new evaluator is built per call around the caller's outCachedData object.
      return new TypeScriptFileCachedDataEvaluator(outCachedData);
  }

  @Override
  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(final JSReferenceExpressionImpl referenceExpression,
                                                                          final boolean ignorePerformanceLimits) {
    // The performance-limit flag is passed through unchanged, so the caller decides whether the
    // TypeScript resolver may ignore those limits.
    return new TypeScriptReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits);
  }

  @Override
  @NotNull
  public JSClassResolver getClassResolver() {
    // Returns the shared TypeScriptClassResolver, the same instance that processGlobalThings in
    // the resolve helper queries for global elements.
    return TypeScriptClassResolver.getInstance();
  }

  @Override
  @NotNull
  public JSImportHandler getImportHandler() {
    return TypeScriptImportHandler.getInstance();
  }

  @Override
  @NotNull
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(ResultSink sink, final PsiFile containingFile) {
    // Completion uses the file passed in directly, whereas createQualifiedItemProcessor below
    // takes the file from the place element.
    return new TypeScriptQualifiedItemProcessor<ResultSink>(sink, containingFile);
  }

  @Override
  @NotNull
  public JSTypeEvaluator newTypeEvaluator (@NotNull final JSEvaluateContext context,
                                           @NotNull final JSTypeProcessor processor) {
    // Each call builds a new evaluator bound to its own context and processor, sharing only the
    // static helper instance.
    return new TypeScriptTypeEvaluator(context, processor, TypeScriptTypeEvaluationHelper.INSTANCE);
  }

  @NotNull
  @Override
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent,
                                                           @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Expected types are worked out for the given parent element and kind by a TypeScript
    // evaluator created per call.
    return new TypeScriptExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  @Override
  @NotNull
  public JSTypeHelper getTypeHelper() {
    return TypeScriptTypeHelper.getInstance();
  }

  @Override
  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink, @NotNull PsiElement place) {
    // The place only supplies its containing file, and keeping the sink type T gives callers a
    // processor typed to their own sink.
    return new TypeScriptQualifiedItemProcessor<T>(sink, place.getContainingFile());
  }

  @Override
  public JSTypeEvaluationHelper getTypeEvaluationHelper() {
    return TypeScriptTypeEvaluationHelper.INSTANCE;
  }
}
