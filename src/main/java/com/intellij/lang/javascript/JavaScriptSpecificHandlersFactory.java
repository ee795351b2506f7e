/*
 * JavaScript dialect handler factory whose only override supplies completion: each call wraps the
 * given result sink and file in a new JavaScriptQualifiedItemProcessor, leaving all other handlers
 * to the base factory.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JavaScriptSpecificHandlersFactory extends JSDialectSpecificHandlersFactory {
  @NotNull
  @Override
  public QualifiedItemProcessor<? extends ResultSink> createCompletionItemProcessor(final ResultSink sink, final PsiFile file) {
    return new JavaScriptQualifiedItemProcessor<>(sink, file);
  }
}
