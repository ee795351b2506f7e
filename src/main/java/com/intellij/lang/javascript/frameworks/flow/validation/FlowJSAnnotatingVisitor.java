/*
 * Annotates Flow-typed JavaScript on top of the ES6 checks. When any
 * FlowJSAnnotatorCheckerProvider accepts the context element, the problem reporter is swapped for
 * one that drops every problem, so the ES6 diagnostics are silenced while highlighting still runs.
 * Bindings imported right after a type or typeof keyword skip the ES6 imported-binding checks.
 * Index, property and function signatures and type parameters get only semantic highlighting,
 * through the shared highlighter and holder.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.validation.ES6AnnotatingVisitor;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSAnnotatingVisitor extends ES6AnnotatingVisitor {
  @Override
  protected
  @NotNull
  JSAnnotatorProblemReporter createProblemReporter(PsiElement context) {
    // Decided for each context element when its reporter is created.
    if (FlowJSAnnotatorCheckerProvider.isServiceActive(context)) {
      return new JSAnnotatorProblemReporter(myHolder) {
        @Nullable
        @Override
        public Annotation registerProblem(@Nullable PsiElement nameIdentifier,
                                          @Nullable TextRange range,
                                          String message,
                                          @Nullable ProblemHighlightType type,
                                          @Nullable String inspectionId,
                                          @Nullable LocalQuickFix[] fixes, @NotNull IntentionAction[] intentionActions) {
          // No annotation is created and null is returned, so every problem sent here is
          // discarded.
          return null;
        }
      };
    }
    else {
      return super.createProblemReporter(context);
    }
  }

  public FlowJSAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull final AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @Override
  public void visitES6ImportedBinding(final ES6ImportedBinding importedBinding) {
    // Looks at the nearest earlier token that is neither whitespace nor a comment, such as the
    // keyword before X in import typeof X from 'm'.
    final PsiElement prevElement = PsiTreeUtil.skipWhitespacesAndCommentsBackward(importedBinding);

    // Null when nothing precedes the binding; the ES6 check then runs as usual.
    if (prevElement != null) {
      final IElementType tokenType = prevElement.getNode().getElementType();

      if (tokenType == JSTokenTypes.TYPE_KEYWORD || tokenType == JSTokenTypes.TYPEOF_KEYWORD) return;
    }

    super.visitES6ImportedBinding(importedBinding);
  }

  @Override
  public void visitTypeScriptIndexSignature(final TypeScriptIndexSignature indexSignature) {
    // There is no super call, so these nodes get only semantic highlighting from this visitor; the
    // overrides below follow the same rule.
    JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptPropertySignature(final TypeScriptPropertySignature propertySignature) {
    JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptFunctionSignature(final TypeScriptFunctionSignature functionSignature) {
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }

  @Override
  public void visitTypeScriptTypeParameter(final TypeScriptTypeParameter typeParameter) {
    JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
  }

  @Override
  public void visitFunctionSignature(final JSFunctionSignature functionSignature) {
    JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
  }
}
