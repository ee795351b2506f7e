/*
 * Plugs ES6 resolution into the dialect handler hooks: imports go through the shared
 * ES6ImportHandlerImpl instance, and both completion and qualified-name resolution get an
 * ES6QualifiedItemProcessor that feeds the given result sink.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ecmascript6.resolve.ES6QualifiedItemProcessor;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.ES6ImportHandlerImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class ES6SpecificHandlersFactory extends JSDialectSpecificHandlersFactory {
  @Override
  public @NotNull JSImportHandler getImportHandler() {
    return ES6ImportHandlerImpl.getInstance();
  }

  @Override
  public @NotNull QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(ResultSink sink, PsiFile originalFile) {
    // For completion the processor is scoped to the original file instead of to a specific
    // element.
    return new ES6QualifiedItemProcessor<>(sink, originalFile);
  }

  @Override
  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(final @NotNull T sink,
                                                                                       final @NotNull PsiElement place) {
    // The sink's own type T is kept, so the caller gets back a processor typed to the exact sink
    // it passed in.
    return new ES6QualifiedItemProcessor<>(sink, place);
  }
}
