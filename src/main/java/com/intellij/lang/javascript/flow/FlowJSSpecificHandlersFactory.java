/*
 * Supplies Flow handlers on top of the JSX ones by overriding two factory methods. Reference
 * resolution passes each referenced name through the TypeScript resolver's primitive-type
 * adjustment. Expected-type evaluation for a variable falls back to a React field computation when
 * the inherited JSX visitor finds nothing.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceExpressionResolver;
import com.intellij.lang.javascript.frameworks.react.JSXSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.resolve.ResolveCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSSpecificHandlersFactory extends JSXSpecificHandlersFactory {
  @Override
  @NotNull
  public ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> createReferenceExpressionResolver(JSReferenceExpressionImpl referenceExpression, boolean ignorePerformanceLimits) {
    // Only the name adjustment is overridden; all other resolution steps come from the inherited
    // resolver.
    JSReferenceExpressionResolver resolver = new JSReferenceExpressionResolver(referenceExpression, ignorePerformanceLimits) {
      @Override
      @Nullable
      protected String adjustReferencedName(@NotNull JSReferenceExpression ref) {
        // Reuses the TypeScript resolver's adjustment of the referenced name; the method is
        // nullable, so a null result is allowed here.
        return TypeScriptReferenceExpressionResolver.adjustPrimitiveTypes(ref);
      }
    };
    return resolver;
  }

  private static class FlowJSExpectedTypeEvaluator extends JSXExpectedTypeEvaluator {
    private FlowJSExpectedTypeEvaluator(PsiElement parent, JSExpectedTypeKind expectedTypeKind) {
      super(parent, expectedTypeKind);
    }


    @Override
    public void visitJSVariable(JSVariable node) {
      super.visitJSVariable(node);
      // Sets a result only when the JSX evaluator left none, so a type it already found is never
      // overwritten.
      if (getResult() == null) {
        setResult(computeExpectedTypeForReactField(node));
      }
    }
  }

  @Override
  @NotNull
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Every expected-type evaluator this factory creates is the Flow variant.
    return new FlowJSExpectedTypeEvaluator(parent, expectedTypeKind);
  }
}
