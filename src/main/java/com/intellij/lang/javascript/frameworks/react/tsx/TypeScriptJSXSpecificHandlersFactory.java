/*
 * Supplies a TypeScript handler factory whose expected-type evaluator adds React JSX rules on top
 * of the TypeScript ones. For variables, the React-field type is used only when the TypeScript
 * evaluation yields nothing. For embedded JSX content, a type derived from the content is set
 * first, and then the inherited evaluation runs.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.JSXSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TypeScriptExpectedTypeEvaluator;
import com.intellij.lang.typescript.TypeScriptSpecificHandlersFactory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TypeScriptJSXSpecificHandlersFactory extends TypeScriptSpecificHandlersFactory {
  @Override
  protected @NotNull ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Each call builds a new JSX-aware evaluator for the given parent and kind.
    return new TypeScriptJSXExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  private static class TypeScriptJSXExpectedTypeEvaluator extends TypeScriptExpectedTypeEvaluator {
    TypeScriptJSXExpectedTypeEvaluator(PsiElement parent, JSExpectedTypeKind expectedTypeKind) {
      super(parent, expectedTypeKind);
    }

    @Override
    public void visitJSVariable(JSVariable node) {
      super.visitJSVariable(node);
      // The React-field type is only a fallback, so any non-null result from the TypeScript rules
      // wins.
      if (getResult() == null) {
        setResult(JSXSpecificHandlersFactory.computeExpectedTypeForReactField(node));
      }
    }

    @Override
    public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
      JSType expectedType = JSXSpecificHandlersFactory.computeExpectedTypeFromEmbeddedContent(embeddedContent);
      // A null from the JSX computation leaves the result unchanged, so it does not clear anything
      // set earlier.
      if (expectedType != null) {
        setResult(expectedType);
      }

      // The inherited visit runs after the JSX-derived type has been set, so whatever it does to
      // the result comes last.
      super.visitJSEmbeddedContent(embeddedContent);
    }
  }
}
