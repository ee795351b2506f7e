/*
 * Declares how a JavaScript type's generic parameters are evaluated against a call site or a
 * qualifier, with the implementation looked up per dialect from a PSI element. Callers obtain an
 * evaluator through getEvaluator and pass it a type, a method expression or call item, and the
 * resolved function. The three-argument evaluateGenerics fills in the shared DEFAULT_CONTEXT. A
 * ProcessingContext holding a value under ourGenericArgumentsMapKey marks generic processing as
 * running, and NO_OP hands every type back unchanged.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSGenericTypesEvaluator {
  /**
   * Key under which a ProcessingContext holds the current generic mappings;
   * isGenericProcessingInProgress tests only whether a value is present under it.
   */
  Key<JSGenericMappings> ourGenericArgumentsMapKey = Key.create("generic.arguments");
  Key<Boolean> ourHadContravariantGenerics = Key.create("generic.had.contravariant");

  /**
   * Returns false for a null context; otherwise any stored mappings object counts, even one
   * holding no entries.
   */
  @Contract("null->false")
  static boolean isGenericProcessingInProgress(@Nullable ProcessingContext context){
    return context != null && context.get(ourGenericArgumentsMapKey) != null;
  }

  @NotNull
  static JSGenericTypesEvaluator getEvaluator(@Nullable PsiElement context) {
    // The evaluator comes from the type evaluation helper of the dialect handlers chosen for the
    // given element, so each dialect can supply its own generic logic.
    return JSDialectSpecificHandlersFactory
      .forElement(context)
      .getTypeEvaluationHelper()
      .getGenericTypeEvaluator();
  }

  interface GenericErrorReporter {
     @SuppressWarnings("UnusedDeclaration")
     void error(@NotNull String errorMessage);
  }

  /**
   * Immutable options passed down through generic evaluation; both short constructors use
   * paramToSkip -1 and inferCallGenerics true, and the no-argument one also leaves the reporter
   * null.
   */
  class GenericEvaluationContext {
    public final int paramToSkip;
    public final boolean inferCallGenerics;
    @Nullable
    public final GenericErrorReporter reporter;

    public GenericEvaluationContext(@Nullable GenericErrorReporter reporter) {
      this(reporter, -1, true);
    }

    public GenericEvaluationContext() {
      this(null, -1, true);
    }

    public GenericEvaluationContext(@Nullable GenericErrorReporter reporter, int paramToSkip, boolean inferCallGenerics) {
      this.paramToSkip = paramToSkip;
      this.reporter = reporter;
      this.inferCallGenerics = inferCallGenerics;
    }
  }

  /**
   * Delegates to the four-argument overload with DEFAULT_CONTEXT; as the contract states, a
   * non-null jsType must always yield a non-null result.
   */
  @Contract("!null,_,_->!null")
  default JSType evaluateGenerics(@Nullable final JSType jsType,
                                    @Nullable final JSExpression methodExpression,
                                    @Nullable PsiElement resolvedFunction) {
    return evaluateGenerics(jsType, methodExpression, resolvedFunction, DEFAULT_CONTEXT);
  }

  @Contract("!null,_,_,_->!null")
  JSType evaluateGenerics(@Nullable final JSType jsType,
                          @Nullable final JSExpression methodExpression,
                          @Nullable PsiElement resolvedFunction,
                          @NotNull GenericEvaluationContext rootContext);

  /**
   * Same evaluation keyed by a call item instead of a method expression, under the same non-null
   * contract.
   */
  @Contract("!null,_,_,_->!null")
  JSType evaluateGenerics(@Nullable final JSType jsType,
                          @NotNull final JSCallItem callItem,
                          @Nullable PsiElement resolvedFunction,
                          @NotNull GenericEvaluationContext rootContext);

  @Contract("!null,_,_->!null")
  JSType evaluateGenericsFromQualifier(@NotNull final JSType jsType,
                                       @NotNull final JSExpression qualifier,
                                       @NotNull JSExpression methodExpression);


  /**
   * Returns a function object rather than an evaluated type and must never return null, which is
   * why NO_OP returns SELF instead of null.
   */
  @NotNull
  JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull final JSCallLikeExpression callLikeExpression,
                                                        @NotNull PsiElement resolvedFunction,
                                                        @NotNull GenericEvaluationContext rootContext);

  /**
   * Evaluator that performs no substitution: both evaluateGenerics overloads and
   * evaluateGenericsFromQualifier return the given type as is.
   */
  JSGenericTypesEvaluator NO_OP = new JSGenericTypesEvaluator() {

    @Override
    public JSType evaluateGenerics(@Nullable JSType jsType,
                                   @Nullable JSExpression methodExpression,
                                   @Nullable PsiElement resolvedFunction, @NotNull GenericEvaluationContext rootContext) {
      return jsType;
    }

    @Override
    public JSType evaluateGenericsFromQualifier(@NotNull JSType jsType,
                                                @NotNull JSExpression qualifier,
                                                @NotNull JSExpression methodExpression) {
      return jsType;
    }


    @NotNull
    @Override
    public JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull JSCallLikeExpression callLikeExpression,
                                                                 @NotNull PsiElement resolvedFunction,
                                                                 @NotNull GenericEvaluationContext rootContext) {
      return JSGenericTypeEvaluationFunction.SELF;
    }

    @Override
    public JSType evaluateGenerics(@Nullable JSType jsType, @Nullable JSCallItem callItem, @Nullable PsiElement resolvedFunction,
                                   @NotNull GenericEvaluationContext rootContext) {
      return jsType;
    }
  };
  /**
   * Shared by every caller of the three-argument evaluateGenerics; its fields are final, so one
   * instance can serve all of them.
   */
  GenericEvaluationContext DEFAULT_CONTEXT = new GenericEvaluationContext();
}
