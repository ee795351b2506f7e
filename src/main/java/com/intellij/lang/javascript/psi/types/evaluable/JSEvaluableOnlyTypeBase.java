/*
 * Defines a base for types that have no shape of their own and gain meaning only through
 * evaluation. Until evaluated, such a type prints as the any type and accepts any other type as
 * assignable. Substitution builds an evaluate context from the source's scope and picks a
 * dialect-specific type evaluator. It feeds this type to that evaluator and turns the collected
 * result into a single type, falling back to the unevaluated type itself.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationResultProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

abstract class JSEvaluableOnlyTypeBase extends JSSimpleTypeBaseImpl implements JSEvaluableOnlyType {

  protected JSEvaluableOnlyTypeBase(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull JSType.TypeTextFormat format,
                                   @NotNull JSTypeTextBuilder builder) {
    // The text is delegated to an any type built from the same source, so an unevaluated type is
    // displayed exactly as any.
    JSAnyType.get(getSource()).buildTypeText(format, builder);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    // Every type is accepted as directly assignable, whatever it is, matching the any-like display
    // above.
    return true;
  }

  @NotNull
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext substitutionContext) {
    JSEvaluateContext evaluateContext = new JSEvaluateContext(getSource().getScope());

    JSTypeEvaluationProcessor resultProcessor = new JSTypeEvaluationResultProcessor();
    PsiElement sourceElement = getSourceElement();
    // Dialect handlers come from the source element only when it exists and is still valid;
    // otherwise plain JavaScript handlers are used, so evaluation still runs for detached sources.
    JSDialectSpecificHandlersFactory factory = sourceElement != null && sourceElement.isValid()
                                               ? JSDialectSpecificHandlersFactory.forElement(sourceElement)
                                               : JSDialectSpecificHandlersFactory.forLanguage(JavascriptLanguage.INSTANCE);
    JSTypeEvaluator typeEvaluator = factory.newTypeEvaluator(evaluateContext, resultProcessor);
    // The evaluator is driven inside the context's AST-access ban, and its findings land in
    // resultProcessor rather than being returned here.
    evaluateContext.withAstAccessForbidden(() -> typeEvaluator.addType(this, getSourceElement()));

    JSTypeEvaluationResult evaluationResult = resultProcessor.getResult();
    // When the evaluator collected nothing, the type is returned unchanged, so substitution never
    // yields null.
    if (evaluationResult == null) {
      return this;
    }
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor();
    // The evaluation result is narrowed to one type by a simple type processor; if that gives
    // null, this unevaluated type is returned again.
    evaluationResult.applyToProcessor(typeProcessor);
    JSType result = typeProcessor.getType();
    return result != null ? result : this;
  }

}
