/*
 * Works out a contextual type for a JavaScript or TypeScript function parameter. getParameterType
 * tries three sources in order. First is the matching parameter of an overridden super function.
 * Next, for function expressions and object-literal methods, it finds the parameter's top-level
 * position and reads the type at that position from the function types the surrounding code
 * expects. Last, for an immediately invoked function, it uses the parameter's initialization
 * expression. An argument of a call with a reference callee gets special handling for overload
 * signatures and for a single generic callee; otherwise candidate parameter types are merged with
 * getCommonType and take their strictness from the expected type they came from.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextTypeEvaluator {
  /**
   * Returns the inferred type of the parameter at paramIndex, or, past the end of the list, the
   * inferred type of a trailing rest parameter: with (a, ...rest), index 1 and index 5 both give
   * the type of rest, while with (a, b) index 5 gives null, as does any index for an empty list.
   */
  @Nullable
  public static JSType getTypeByFunctionParamIndex(JSFunctionTypeImpl funcType, int paramIndex) {
    final List<JSParameterTypeDecorator> funcTypeParameters = funcType.getParameters();
    if (paramIndex < funcTypeParameters.size()) {
      return funcTypeParameters.get(paramIndex).getInferredType();
    }
    else {
      JSType parameterType = null;
      final JSParameterTypeDecorator lastParam =
        funcTypeParameters.size() > 0 ? funcTypeParameters.get(funcTypeParameters.size() - 1) : null;

      if (lastParam != null && lastParam.isRest()) {
        parameterType = lastParam.getInferredType();
      }
      return parameterType;
    }
  }

  /**
   * Returns null when the parameter has no declaring function; each later source is tried only
   * when the earlier gave nothing, except that a found super parameter's type is returned even if
   * it is null.
   */
  @Nullable
  @SuppressWarnings({"HardCodedStringLiteral"})
  public static JSType getParameterType(@NotNull final JSParameterListElement parameter,
                                        @NotNull final JSEvaluateContext evaluateContext,
                                        JSExpectedTypeKind expectedTypeKind) {

    final JSFunction fun = parameter.getDeclaringFunction();
    if (fun == null) return null;

    if (parameter instanceof JSParameter) {
      final JSParameter superParameter = JSInheritanceUtil.findMatchedSuperParameter((JSParameter)parameter, fun);
      if (superParameter != null) {
        return superParameter.getJSType();
      }
    }

    JSType parameterType = null;

    // The index is that of the top-level parameter holding this one, so a name inside a
    // destructuring pattern is looked up at the slot of its whole pattern.
    if (fun instanceof JSFunctionExpression || fun instanceof ES6FunctionProperty) {
      final PsiElement parentOfFunction = fun.getParent();
      if (parentOfFunction == null) return null;

      int paramIndex = getParameterIndex(parameter, evaluateContext, fun);
      // -1 means the enclosing entry is not among the function's parameters in a dialect without
      // destructuring parameters.
      if (paramIndex == -1) return null;

      parameterType = getParameterTypeByExpectedTypes(fun, expectedTypeKind, parentOfFunction, paramIndex);
    }

    // Fallback for an immediately invoked function expression: the type of the expression
    // JSSymbolUtil gives as this parameter's initialization.
    if (parameterType == null &&
        fun instanceof JSFunctionExpression && fun.isAnonymousFunctionCall() &&
        parameter instanceof JSParameter
       ) {
      final JSExpression initialization = JSSymbolUtil.getParameterInitialization((JSParameter)parameter);

      if (initialization != null) {
        parameterType = JSResolveUtil.getExpressionJSType(initialization);
      }
    }

    return parameterType;
  }

  /**
   * Finds the parameter-list entry containing parameter (itself, or the outermost destructuring
   * element whose parent is the list) and returns its position by identity. A missing entry is
   * only logged and the scan returns parameters.length; an entry not in the list gives -1 instead,
   * if the dialect lacks destructuring parameters.
   */
  private static int getParameterIndex(@NotNull final JSParameterListElement parameter,
                                @NotNull final JSEvaluateContext evaluateContext,
                                @NotNull final JSFunction fun) {
    final JSInitializerOwner outerParameter =
      JSDestructuringUtil.findDestructuringParent(parameter, evaluateContext, owner -> owner.getParent() instanceof JSParameterList);
    if (outerParameter == null) {
      Logger.getInstance(JSContextTypeEvaluator.class).error("outerParameter not found", new Attachment("parameter", parameter.getText()), new Attachment(
        "function", fun.getText()));
    }

    final JSParameterItem[] parameters = fun.getParameters();
    int paramIndex = 0;

    for (; paramIndex < parameters.length; paramIndex++) {
      if (parameters[paramIndex] == outerParameter) {
        break;
      }
    }

    if (paramIndex == parameters.length && outerParameter != null) {
      if (!DialectDetector.hasFeature(parameter, JSLanguageFeature.DESTRUCTURING_PARAMETERS)) return -1;

      Logger.getInstance(JSContextTypeEvaluator.class)
        .error("paramIndex not found in " + fun.getContainingFile().getVirtualFile().getPath(),
               new Attachment("parameter", outerParameter.getText()), new Attachment("function", fun.getText()));
    }
    return paramIndex;
  }

  /**
   * Gives the expected type of the whole function. For an object-literal method that is not a
   * getter or setter, it looks up the method's name in the expected type of the enclosing literal.
   * A method run in a literal expected as { run(x: number): void } gets that signature; an unnamed
   * method or untyped literal gives null. Other functions are cast to JSFunctionExpression,
   * relying on callers passing only the two kinds checked in getParameterType.
   */
  @Nullable
  private static JSType getParameterParentExpectedType(@NotNull final JSFunction fun,
                                                       @NotNull final JSExpectedTypeKind expectedTypeKind,
                                                       @Nullable PsiElement parentOfFunction) {

    JSType funcType;
    if (fun instanceof ES6FunctionProperty) {
      funcType = null;

      if (!fun.isGetProperty() && !fun.isSetProperty() && parentOfFunction instanceof JSObjectLiteralExpression) {
        JSType parentType = JSDialectSpecificHandlersFactory.findExpectedType(
          (JSObjectLiteralExpression)parentOfFunction,
          expectedTypeKind
        );
        String name = fun.getName();
        if (parentType != null && name != null) {
          JSRecordType.PropertySignature propertySignature = parentType.asRecordType().findPropertySignature(name);
          if (propertySignature != null) {
            funcType = propertySignature.getJSType();
          }
        }
      }
    }
    else {
      funcType = JSDialectSpecificHandlersFactory.findExpectedType(
        (JSFunctionExpression)fun,
        expectedTypeKind
      );
    }
    return funcType;
  }

  /**
   * When the function's grandparent is a call with a reference callee, as for foo(function (x)
   * {}), the call-specific logic decides; otherwise the type comes from the function's own
   * expected type.
   */
  @Nullable
  private static JSType getParameterTypeByExpectedTypes(@NotNull final JSFunction fun,
                                                        @NotNull final JSExpectedTypeKind expectedTypeKind,
                                                        @NotNull PsiElement parentOfFunction,
                                                        int paramIndex) {
    PsiElement callExpr = parentOfFunction.getParent();
    if (callExpr instanceof JSCallExpression) {
      final JSExpression methodExpr = ((JSCallExpression)callExpr).getMethodExpression();

      if (methodExpr instanceof JSReferenceExpression) {
        return processParameterExpectedTypeInCallExpression(fun, expectedTypeKind, parentOfFunction, paramIndex, callExpr, methodExpr);
      }
    }

    JSType funcType = getParameterParentExpectedType(fun, expectedTypeKind, parentOfFunction);
    return getSimpleParameterExpectedType(funcType, parentOfFunction, paramIndex);
  }

  @Nullable
  private static JSType processParameterExpectedTypeInCallExpression(@NotNull final JSFunction fun,
                                                                     @NotNull final JSExpectedTypeKind expectedTypeKind,
                                                                     @NotNull PsiElement parentOfFunction,
                                                                     int paramIndex,
                                                                     @NotNull PsiElement callExpr,
                                                                     @NotNull JSExpression methodExpr) {
    // The contextual type is always requested with CONTEXTUAL_FOR_PARAMETER, whatever kind the
    // caller asked for; expectedTypeKind only steers the later steps.
    final JSType contextualExpectedType = getParameterParentExpectedType(
      fun,
      JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER, parentOfFunction
    );
    // Each overload with a function contributes its parameter type, and all must agree: if merging
    // a new type leaves a type not equivalent to the previous one, the result is dropped and the
    // generic and plain paths below run. Two overloads with the same parameter type agree.
    if (contextualExpectedType instanceof TypeScriptOverloadContextualType) { // multiple signatures
      List<JSTypeWithSignature> types = ((TypeScriptOverloadContextualType)contextualExpectedType).getTypes();

      JSType parameterType = null;
      for (JSTypeWithSignature type : types) {
        final JSFunctionItem function = type.getFunction();
        if (function == null) continue;

        JSType signature = getParameterTypeForSignature(fun, expectedTypeKind, paramIndex, callExpr, methodExpr, type.getType(), function);
        if (signature == null) continue;
        if (parameterType == null) {
          parameterType = signature;
        }
        else {
          JSType prevParameterType = parameterType;
          parameterType = JSTypeUtils.getCommonType(parameterType, signature, DialectDetector.dialectOfElement(callExpr), false);
          if (!parameterType.isEquivalentTo(prevParameterType, null, false)) {
            parameterType = null;
            break;
          }
        }
      }

      if (parameterType != null) return overrideStrictnessByExpectedType(contextualExpectedType, parameterType);
    }

    // Only a single target declaring type parameters, or a sole non-generic target, takes the
    // generic path.
    final Collection<PsiElement> elements = JSResolveResult.toElements(((JSReferenceExpression)methodExpr).multiResolve(false));
    PsiElement resolve = findTypeArgumentsOwner(elements);
    if (resolve != null) { // generic
      // With overloads, any kind other than CONTEXTUAL_WITH_OVERLOADS asks again for the expected
      // type with the caller's own kind instead of reusing the overload set.
      JSType expectedType = contextualExpectedType instanceof TypeScriptOverloadContextualType &&
                            expectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS
                            ? getParameterParentExpectedType(fun, expectedTypeKind, parentOfFunction) : contextualExpectedType;
      if (expectedType == null) return null;

      JSType signature = getParameterTypeForSignature(fun, expectedTypeKind, paramIndex, callExpr, methodExpr, expectedType, resolve);
      return overrideStrictnessByExpectedType(expectedType, signature);
    }

    // No usable target: the plain split of the contextual type, with the call as context.
    return getSimpleParameterExpectedType(contextualExpectedType, callExpr, paramIndex);
  }

  /**
   * Copies current with the source strictness of expected; if either is null, current is returned
   * unchanged.
   */
  @Nullable
  private static JSType overrideStrictnessByExpectedType(@Nullable JSType expected, @Nullable JSType current) {
    if (expected != null && current != null) {
      return current.copyWithStrict(expected.isSourceStrict());
    }
    return current;
  }

  /**
   * Reads the parameter type at paramIndex from each JSFunctionTypeImpl in expectedType and merges
   * them with getCommonType. First, generic values from matching the function's own type (return
   * type set to any) against the candidate are substituted and evaluated for this call and target;
   * contextual kinds then fill the target's remaining type parameters from their defaults.
   */
  @Nullable
  private static JSType getParameterTypeForSignature(@NotNull JSFunction fun,
                                                     @NotNull JSExpectedTypeKind expectedTypeKind,
                                                     int paramIndex,
                                                     @NotNull PsiElement callExpr,
                                                     @NotNull JSExpression methodExpr,
                                                     @NotNull JSType expectedType, @NotNull PsiElement resolve) {
    JSType parameterType = null;

    Collection<JSType> functionTypes = JSTypeUtils.getFunctionType(expectedType, false, callExpr).collect(Collectors.toList());
    List<JSFunctionTypeImpl> result = StreamEx.of(functionTypes).select(JSFunctionTypeImpl.class).nonNull().toList();

    JSFunctionType functionLike = TypeScriptTypeParser.buildFunctionType(fun).copyWithReturnType(JSAnyType.get(fun, true));
    // Position of the function among the call's arguments, for the generic evaluation context,
    // whose last flag is false only for CONTEXTUAL_FOR_INFERENCE.
    int indexOfFunctionExpression = ExpectedTypeEvaluator.getParameterIndexInArgumentList(((JSCallExpression)callExpr).getArgumentList(), fun);

    JSGenericTypesEvaluator.GenericEvaluationContext context = new JSGenericTypesEvaluator.GenericEvaluationContext(null, indexOfFunctionExpression, expectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_FOR_INFERENCE);
    JSGenericTypeEvaluationFunction function =
      JSDialectSpecificHandlersFactory.forElement(methodExpr).getTypeEvaluationHelper()
        .getGenericTypeEvaluator()
        .getEvaluationFunction((JSCallLikeExpression)callExpr, resolve, context);

    for (JSFunctionTypeImpl type : result) {
      JSType currentType = getTypeByFunctionParamIndex(type, paramIndex);
      if (currentType == null) continue;

      JSTypeSubstitutor values = JSGenericTypesEvaluatorBase.findAndIntersectGenericsTypeValues(functionLike, type, fun);
      currentType = function.evaluate(JSTypeUtils.applyGenericArguments(currentType, values));

      if (expectedTypeKind.isContextual()) {
        JSTypeSubstitutor defaults = JSGenericTypesEvaluatorBase.getSubstitutorForDefaultParameters(resolve);
        currentType = JSTypeUtils.applyGenericArguments(currentType, defaults);
      }

      parameterType = parameterType == null
                      ? currentType
                      : JSTypeUtils.getCommonType(parameterType, currentType, DialectDetector.dialectOfElement(callExpr), false);
    }
    return parameterType;
  }

  /**
   * Merges the types at paramIndex of the function types in expectedType, but a candidate with no
   * type there resets the running result to null, so only candidates after the last gap count: for
   * signatures (string), (), (number) and index 0 the result is number. No candidates give null.
   */
  @Nullable
  private static JSType getSimpleParameterExpectedType(@Nullable final JSType expectedType, @NotNull final PsiElement context, int paramIndex) {
    List<JSFunctionTypeImpl> result = StreamEx.of(JSTypeUtils.getFunctionType(expectedType, false, context)).select(JSFunctionTypeImpl.class).toList();
    JSType parameterType = null;

    for (JSFunctionTypeImpl type : result) {
      JSType currentType = getTypeByFunctionParamIndex(type, paramIndex);

      parameterType = parameterType == null || currentType == null ? currentType : JSTypeUtils.getCommonType(parameterType, currentType,
                                                                                                             DialectDetector.dialectOfElement(context),
                                                                                                             false);
    }
    return overrideStrictnessByExpectedType(expectedType, parameterType);
  }

  /**
   * Returns the only element declaring type parameters, null if two or more do; when none do, a
   * single element is returned and several give null: [f<T>, g] gives f, [f, g] gives null, [f]
   * gives f, an empty collection null.
   */
  @Nullable
  private static PsiElement findTypeArgumentsOwner(@NotNull Collection<PsiElement> elements) {
    PsiElement typeOwner = null;
    for (PsiElement element : elements) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(element);
      if (parameters.length > 0) {
        if (typeOwner == null) {
          typeOwner = element;
        }
        else {
          return null; // expected only single generic in call expr
        }
      }
    }
    return typeOwner != null ? typeOwner : elements.size() > 1 ? null : ContainerUtil.getFirstItem(elements);
  }
}
