/*
 * Resolves qualified members with special handling for ES6 classes: when a named type's source
 * element is an ES6 class, members are collected by walking that class's own declarations in the
 * static or instance context the type carries. processImpl runs processES6Class first and falls
 * through to the inherited processing only for types that are not such classes.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;

import org.jetbrains.annotations.NotNull;

public class ES6QualifiedItemProcessor<T extends ResultSink> extends JavaScriptQualifiedItemProcessor<T>  {
  public ES6QualifiedItemProcessor(final T sink, final PsiElement place) {
    super(sink, place);
  }

  @Override
  protected void processImpl(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    if (!processES6Class(type)) return;
    super.processImpl(type, evaluateContext, source);
  }

  private boolean processES6Class(@NotNull final JSType type) {
    final PsiElement source = type.getSourceElement();
    if (source instanceof ES6Class && type instanceof JSNamedType) {
      // The type's context flag decides which side is walked, so a reference to the class object
      // sees static members and a reference to an instance sees instance members.
      boolean isStatic = ((JSNamedType) type).isStaticOrInstance() == JSContext.STATIC;
      AccessibilityProcessingHandler.processWithStatic(this, isStatic, () -> {
        boolean continueProcessing = source.processDeclarations(this, ResolveState.initial(), source, place);
        // A false result means the processor stopped the walk, so the search is marked resolved
        // before that result goes back to processWithStatic.
        if (!continueProcessing) {
          forceResolvedState();
        }
        return continueProcessing;
      });

      // False for every ES6 class type, matched or not, so processImpl never runs the inherited
      // processing for it.
      return false;
    }
    return true;
  }
}
