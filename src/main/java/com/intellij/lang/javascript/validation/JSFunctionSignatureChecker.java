/*
 * Checks a JavaScript or TypeScript call or `new` expression against what its resolved target can
 * accept, and reports wrong argument counts and argument types through the abstract
 * `registerProblem` and the shared `JSTypeChecker`. `checkFunction` sends class targets to
 * constructor checking and everything else to `checkFunctionInternal`, which gets either a
 * function item or a function type and then reaches `checkCallParameters`. That method first
 * checks the argument count against the minimum and maximum parameter counts. It then maps each
 * argument to a parameter index and tries the alternative mappings that optional and rest
 * parameters allow, accepting the first mapping whose types all fit. When none fits, every
 * argument is rechecked against the initial mapping so that each mismatch is reported, and a
 * generic-inference error collected by `DefaultReporter` is shown only if no argument error was
 * reported.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptDelegatingMethodsUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSFunctionSignatureChecker extends JSElementVisitor {
  /**
   * Shared checker that reports assignability problems for individual arguments and spread
   * elements, and that `DefaultReporter` uses to register generic errors.
   */
  protected final JSTypeChecker myTypeChecker;

  /**
   * Collects generic-inference errors raised while evaluating a call's type parameters, so that
   * they can be reported later or dropped by the caller.
   */
  protected class DefaultReporter implements JSGenericTypesEvaluator.GenericErrorReporter {
    @Nullable private final JSExpression myExpression;
    public String myMessage = null;

    public DefaultReporter(@Nullable JSExpression expression) {
      myExpression = expression;
    }

    @Override
    public void error(@NotNull String message) {
      // Only the first message is kept; later errors for the same call are ignored.
      if (myMessage != null) return;
      myMessage = message;
    }

    public void reportGenericErrorIfExist() {
      // Nothing is reported without an anchor expression or outside the TypeScript dialect, and
      // the stored message is used as a bundle key.
      if (myMessage != null && myExpression != null && DialectDetector.isTypeScript(myExpression)) {
        myTypeChecker.registerProblem(
          myExpression,
          JSBundle.message(myMessage),
          ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(myExpression)
        );
      }
    }
  }

  @SuppressWarnings("WeakerAccess")
  public JSFunctionSignatureChecker(@NotNull JSTypeChecker typeChecker) {
    myTypeChecker = typeChecker;
  }

  /**
   * Sink for count and type problems on the call node; the quick fixes passed here are offered
   * with the reported problem.
   */
  protected abstract void registerProblem(JSCallExpression node, String message, LocalQuickFix... quickFixes);

  public final void checkFunction(@NotNull JSCallExpression node, @NotNull PsiElement element) {
    checkFunction(node, element, JSTypeSubstitutor.EMPTY);
  }

  /**
   * A target that resolves to a class is checked as a constructor call, and the substitutor is not
   * used on that path; any other target is checked as a function with no extra quick fixes.
   */
  public final void checkFunction(@NotNull JSCallExpression node, @NotNull PsiElement element, @NotNull JSTypeSubstitutor substitutor) {
    if (JSClassUtils.canHaveClasses(element)) {
      PsiElement targetElement = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element);
      if (targetElement instanceof JSClass) {
        checkConstructorCall(node, (JSClass)targetElement);
        return;
      }
    }

    checkFunctionInternal(node, element, substitutor, LocalQuickFix.EMPTY_ARRAY);
  }

  protected final void checkFunctionInternal(@NotNull JSCallExpression node, @NotNull PsiElement element, @NotNull JSTypeSubstitutor substitutor, @NotNull LocalQuickFix[] quickFixes) {
    // Tries to see the resolved element as a function item in the context of this call; a null
    // result means only the element's type can be checked.
    final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(element, node, false);

    if (functionItem != null) {
      JSType returnType = functionItem.getReturnType();

      // A getter whose return type is callable is skipped, because the call then invokes the
      // returned value rather than the getter; `strict` is true for `new` expressions.
      if (returnType == null || !functionItem.isGetProperty() || !isCallableType(node instanceof JSNewExpression, returnType, node)) {
        // With no generic substitution the declared parameters are checked directly; otherwise a
        // function type is built from the item, the substitutor is applied, and the result is
        // checked as a type.
        if (substitutor.isEmpty()) {
          checkCallParameters(node, functionItem, quickFixes);
        } else {
          JSType functionType = JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildFunctionType(functionItem), substitutor);
          canBeCalledWithArguments(functionType, node, quickFixes);
        }
      }
    } else {
      // For a field variable called through a reference, the declared type is first narrowed by
      // any type guard that applies at the call site, and generic arguments are applied
      // afterwards.
      JSType jsType = JSTypeUtils.getTypeOfElement(element);
      if (element instanceof JSFieldVariable && node.getMethodExpression() instanceof JSReferenceExpression) {
        jsType = JSTypeEvaluator.getTypeFromTypeGuard(
          element,
          (JSReferenceExpression)node.getMethodExpression(),
          jsType,
          element
        );
      }

      jsType = JSTypeUtils.applyGenericArguments(jsType, substitutor);
      canBeCalledWithArguments(jsType, node, quickFixes);
    }
  }

  protected void checkConstructorCall(@NotNull JSCallExpression node, @NotNull JSClass target) {
    // Only `new C(...)` and `super(...)` calls are validated; a plain call on a class is ignored
    // here.
    if (!(node instanceof JSNewExpression || node.getMethodExpression() instanceof JSSuperExpression)) return;

    ResolveResult[] results = JSClassUtils.resolveES6Constructor(target, node.getMethodExpression());
    PsiElement resolveResultElement = JSResolveResult.resolveAny(results);
    final LocalQuickFix createConstructorFix = JSFixFactory.getInstance().createConstructorFix(node, target);

    if (resolveResultElement instanceof JSFunction) {
      // The create-constructor fix is offered only when the resolved constructor belongs to some
      // other class (for example an inherited one), not to the target itself.
      LocalQuickFix[] quickFixes = JSResolveUtil.getClassOfContext(resolveResultElement) != target
        ? new LocalQuickFix[]{createConstructorFix}
        : LocalQuickFix.EMPTY_ARRAY;

      checkFunctionInternal(node, resolveResultElement, JSTypeSubstitutor.EMPTY, quickFixes);
    } else {
      // When no constructor function resolves, the class is treated as taking zero arguments, so
      // any argument is reported with an expected count of 0.
      if (node.getArguments().length > 0) {
        registerProblem(node, JSBundle.message("javascript.invalid.number.of.parameters", 0), createConstructorFix);
      }
    }
  }

  /**
   * Compares the argument count with an exact expected value; `message` is the count text put into
   * the invalid-count template.
   */
  public void reportProblemIfNotExpectedCountOfParameters(JSCallExpression node, int expectedArgumentCount, String message) {
    if (node.getArguments().length != expectedArgumentCount) {
      registerProblem(node, JSBundle.message("javascript.invalid.number.of.parameters", message));
    }
  }

  /**
   * Delegates to `JSTypeUtils.hasFunctionType`; `strict` is passed through, and callers set it for
   * `new` expressions.
   */
  protected boolean isCallableType(boolean strict, @NotNull JSType type, PsiElement context) {
    return JSTypeUtils.hasFunctionType(type, strict, context);
  }

  /**
   * Non-TypeScript types are checked as a single signature. TypeScript types are split into call
   * or construct signature candidates, and when there are several, overload selection narrows
   * them. With exactly one candidate left it is checked in detail; otherwise a general mismatch is
   * reported unless the type is always assignable.
   */
  protected void canBeCalledWithArguments(@Nullable JSType type, @NotNull JSCallExpression node, @NotNull LocalQuickFix[] quickFixes) {
    type = JSTypeUtils.getValuableType(type);
    if (type == null) return;

    if (!type.isTypeScript()) {
      canBeCalledWithArgumentsSingle(type, node, quickFixes);
      return;
    }

    List<JSType> candidates =
      JSTypeUtils.getFunctionType(type, node instanceof JSNewExpression, node).collect(Collectors.toList());

    // A TypeScript type with no callable signature is reported only when the call itself is in
    // TypeScript.
    if (candidates.isEmpty()) {
      if (DialectDetector.isTypeScript(node)) {
        registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
      }
      return;
    }

    if (candidates.size() > 1) {
      candidates = JSTypeUtils.chooseOverloadFunctionTypes(candidates, node, false);
    }

    if (candidates.size() == 1) {
      canBeCalledWithArgumentsSingle(candidates.get(0), node, quickFixes);
      return;
    }

    if (!JSTypeCastUtil.isAlwaysAssignableType(type, node)) {
      registerProblem(node, JSBundle.message("javascript.argument.types.mismatch"));
    }
  }

  /**
   * Only function types are checked. Their parameter decorators serve as the parameter list, and
   * the source function item may be null, which then disables generic evaluation.
   */
  protected final void canBeCalledWithArgumentsSingle(@Nullable JSType type, @NotNull JSCallExpression node, @NotNull LocalQuickFix[] quickFixes) {
    type = JSTypeUtils.getValuableType(type);

    if (!(type instanceof JSFunctionType)) return;

    final List<JSParameterTypeDecorator> decorators = ((JSFunctionType)type).getParameters();
    JSParameterItem[] parameters = decorators.toArray(JSParameterItem.EMPTY_ARRAY);
    JSFunctionItem functionItem = ((JSFunctionType)type).getSourceFunctionItem();

    checkCallParameters(node, functionItem, quickFixes, parameters);
  }

  protected void checkCallParameters(@NotNull JSCallExpression node, @Nullable PsiElement element, @NotNull LocalQuickFix[] existingFixes) {
    // Nothing is checked when the element is null or cannot be seen as a function in the context
    // of the method expression.
    final JSFunctionItem function = element != null ? JSPsiImplUtils.calculatePossibleFunction(element, node.getMethodExpression(), false) : null;
    if (function == null) return;
    JSParameterItem[] parameters = function.getParameters();
    checkCallParameters(node, function, existingFixes, parameters);
  }

  private void checkCallParameters(@NotNull JSCallExpression node, @Nullable final JSFunctionItem functionItem, @NotNull LocalQuickFix[] existingFixes, @NotNull JSParameterItem[] parameters) {
    final JSArgumentList argumentList = node.getArgumentList();
    // If any child of the argument list is a template-language fragment, the whole call is
    // skipped.
    if (PsiTreeUtil.getChildrenOfType(argumentList, OuterLanguageElement.class) != null) return;

    // A call with no argument list is treated as having zero arguments.
    final JSExpression[] expressions = argumentList != null ? argumentList.getArguments() : JSExpression.EMPTY_ARRAY;
    final DefaultReporter reporter = createReporter(node);

    // Without a function item, generic evaluation is the identity `SELF`; otherwise the evaluator
    // is bound to this call and sends inference errors to `reporter`.
    JSGenericTypeEvaluationFunction genericEvaluationFunction =
      functionItem == null
      ? JSGenericTypeEvaluationFunction.SELF
      : JSGenericTypesEvaluator.getEvaluator(node).getEvaluationFunction(
          node,
          functionItem,
          new JSGenericTypesEvaluator.GenericEvaluationContext(reporter)
        );

    // The caller's fixes are copied into a mutable list so that `checkParameterLength` can append
    // signature-change fixes.
    List<LocalQuickFix> fixes = ContainerUtil.newArrayList(existingFixes);

    // The count check is skipped when the function references `arguments` or is an implicit
    // element with no parameters and no return type; the Trinity holds minimum count, maximum
    // count and whether there is no upper bound.
    if (functionItem == null ||
        (!functionItem.isReferencesArguments() && !isEmptyImplicitFunction(functionItem, parameters))) {

      Trinity<Integer, Integer, Boolean> minMaxParameters = ValidateTypesUtil.getMinMaxParameters(parameters);

      if (!checkParameterLength(node, functionItem, expressions, fixes, minMaxParameters, parameters.length)) {
        return;
      }
    }

    // `initialMatchedParams[i]` will hold the index of the parameter that argument i is bound to.
    int[] initialMatchedParams = new int[expressions.length];

    // If no mapping exists, the first required parameter that has a known type and no argument
    // left is reported. For example, with `(a: number, b?: string, c: number)` and one argument,
    // `a` takes the argument, `b` is skipped, and the loop stops at `c`, so `c` is reported as
    // missing.
    if (!tryMakeInitialMatch(initialMatchedParams, 0, 0, parameters)) {
      int argIndex = 0;
      int p;

      for (p = 0; p < parameters.length; ++p) {
        if (parameters[p].isOptional() || parameters[p].getSimpleType() == null) continue;
        if (argIndex >= expressions.length) {
          break;
        }
        ++argIndex;
      }

      // If every required typed parameter had an argument, the loop ran to the end, and nothing is
      // reported, but type checking still stops.
      if (p < parameters.length) {
        final String parameterName = parameters[p].getName();
        registerProblem(node, JSBundle.message("javascript.missed.argument.for.parameter", parameterName), fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
      }
      return;
    }

    boolean resolved;
    int[] matchedParams = new int[initialMatchedParams.length];
    System.arraycopy(initialMatchedParams, 0, matchedParams, 0, matchedParams.length);
    boolean first = true;

    // compare with actual arguments skipping tail
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCallEnvironment(node);

    // The first pass tests a copy to see whether any alternative mapping exists. If there is none,
    // or the callee is a core library element, the loop is left with `resolved` false and the
    // detailed per-argument check below is used directly.
    do {
      if (first) {
        int[] _matchedParams = new int[matchedParams.length];
        System.arraycopy(matchedParams, 0, _matchedParams, 0, matchedParams.length);
        if (!obtainNextMatchedParams(_matchedParams, parameters) || JSCorePredefinedLibrariesProvider.isLibraryElement(functionItem)) {
          resolved = false;
          break;
        }

        first = false;
      }
      resolved = true;

      // A mapping is accepted only if every argument's type is assignable to its mapped
      // parameter's type after generic and rest-tuple adjustment, and the first failing argument
      // moves on to the next mapping.
      for (int i = 0; i < expressions.length; i++) {
        JSParameterItem parameter = parameters[matchedParams[i]];
        JSType parameterType = parameter.getInferredType();

        parameterType = modifyParameterTypeFromCall(parameterType, genericEvaluationFunction, node, parameter.isRest(), i, parameters.length);

        if (!JSResolveUtil.isAssignableJSType(parameterType, JSResolveUtil.getExpressionJSType(expressions[i]), context)) {
          resolved = false;
          break;
        }
      }
    } while (!resolved && obtainNextMatchedParams(matchedParams, parameters));

    // Some mapping fit, so nothing is reported.
    if (resolved) return;

    // Each argument is rechecked against the parameter of the initial mapping, reporting each
    // mismatch, and the generic-inference error is shown only when no argument error was reported.
    if (!checkArgumentsWithOffset(node, mapAsInitials(parameters, initialMatchedParams), expressions, genericEvaluationFunction, context, parameters.length)) {
      reporter.reportGenericErrorIfExist();
    }
  }

  /**
   * Builds one parameter per argument from the mapping, so `checkArgumentsWithOffset` can walk
   * arguments and parameters in step. When the argument count equals the parameter count, the
   * original array is returned as is.
   */
  private static JSParameterItem[] mapAsInitials(@NotNull  JSParameterItem[] parameters, @NotNull int[] initialMatchedParams) {
    int initialSize = initialMatchedParams.length;
    if (initialSize == parameters.length) return parameters;

    JSParameterItem[] result = new JSParameterItem[initialSize];

    for (int i = 0; i < initialSize; ++i) {
      result[i] = parameters[initialMatchedParams[i]];
    }

    return result;
  }

  /**
   * Walks the arguments with a parameter cursor and returns true if any argument error was
   * reported. The walk stops when the parameters run out. Spread arguments into a rest parameter
   * can move the cursor forward by several positions at once.
   */
  private boolean checkArgumentsWithOffset(
    @NotNull JSCallExpression node,
    @NotNull JSParameterItem[] parameters,
    @NotNull JSExpression[] expressions,
    @NotNull JSGenericTypeEvaluationFunction genericEvaluationFunction,
    @NotNull ProcessingContext context,
    int functionParameterLength
  )
  {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
    // It starts at -1 so that the increment at the top of the loop gives index 0 for the first
    // argument.
    int paramIndex = -1;
    boolean errorReported = false;

    for (int argIndex = 0; argIndex < expressions.length; ++argIndex) {
      ++paramIndex;

      if (paramIndex >= parameters.length) {
        break;
      }
      JSParameterItem curParameter = parameters[paramIndex];
      JSExpression expression = expressions[argIndex];

      if (curParameter.isRest()) {
        // In the ECMA 4 dialect, checking ends at the first argument that reaches a rest
        // parameter.
        if (dialect == DialectOptionHolder.ECMA_4) {
          // ecma 4 rest is only one argument
          return errorReported;
        }

        JSType type = curParameter.getInferredType();

        if (expression instanceof JSSpreadExpression) {
          // The spread may cover several positions, so the cursor is replaced by the index
          // `validateSpread` returns, and the loop then increments it again.
          paramIndex = validateSpread(
            node, type, paramIndex, (JSSpreadExpression)expression, genericEvaluationFunction, context, functionParameterLength
          );
        }
        else {
          // A plain argument passed to a rest parameter gets the tuple element type for its
          // position when the rest type is a tuple, or else the generically evaluated rest type.
          type = modifyParameterTypeFromCall(type, genericEvaluationFunction, node, true, argIndex, functionParameterLength);
          errorReported |= !myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
            expression, type, null, "javascript.argument.type.mismatch", context, false
          );
        }
      }
      else {
        errorReported |= !checkCallArgumentType(curParameter, expression, node, context, genericEvaluationFunction);
      }
    }
    return errorReported;
  }

  /**
   * An implicit element with no parameters and no return type carries no usable signature, so its
   * argument count is not checked.
   */
  private static boolean isEmptyImplicitFunction(@NotNull JSFunctionItem function, @NotNull JSParameterItem[] parameters) {
    return function instanceof JSImplicitElement && parameters.length == 0 && function.getReturnType() == null;
  }

  /**
   * Returns false whenever the argument count falls outside the range, even when no problem is
   * registered, and the caller then skips type checking. The range text is "2" when min and max
   * are both 2, "1..3" for min 1 and max 3, and "1 or more" when there is no upper bound.
   */
  private boolean checkParameterLength(@NotNull JSCallExpression node,
                             @Nullable JSFunctionItem function,
                             @NotNull JSExpression[] expressions,
                             @NotNull List<LocalQuickFix> fixes,
                             @NotNull Trinity<Integer, Integer, Boolean> minMaxParameters,
                             int actualParameterLength)
  {
    Integer min = minMaxParameters.first;
    Integer max = minMaxParameters.second;
    JSArgumentList argumentList = node.getArgumentList();

    if (expressions.length < min || expressions.length > max) {
      final String s = minMaxParameters.third
                       ? min + " or more"
                       : min + (!min.equals(max) ? ".." + max : "");

      // Signature-change fixes are offered only for real function declarations. An argument-stub
      // fix is added for empty calls, and delegation-update fixes come from the candidates found
      // around the call.
      if (function instanceof JSFunction) {
        fixes.add(JSFixFactory.getInstance().changeSignatureFix((JSFunction)function, argumentList));
        if (expressions.length == 0) {
          fixes.add(JSFixFactory.getInstance().createArgumentStubsFix(node));
        }
        TypeScriptDelegatingMethodsUtil.processDelegationCandidates(node, (methodExpression, container, candidateFunction, parameterList, candidateFunctionParameterList) -> {
          Ref<Boolean> invertedOrder = new Ref<Boolean>(false);
          JSFunction from =
            TypeScriptDelegatingMethodsUtil.getMethodToTakeParametersFrom(methodExpression, container, candidateFunction, parameterList,
                                                                          candidateFunctionParameterList, invertedOrder, true);
          if (from != null) {
            fixes.add(JSFixFactory.getInstance().changeSignatureWithDelegationUpdateFix(container, from, node));
          }
        }, true);
      }
      // A single argument whose text is `window` (any case), passed to a two-parameter callee, is
      // not reported.
      if (expressions.length == 1 && "window".equalsIgnoreCase(expressions[0].getText()) && actualParameterLength == 2) {
        return false;
      }
      // A spread argument may supply the missing values, so too few arguments are not reported in
      // that case.
      if (argumentList != null && argumentList.hasSpreadElement() && expressions.length < min) return false;
      registerProblem(node, JSBundle.message("javascript.invalid.number.of.parameters", s), fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
      return false;
    }
    return true;
  }

  /**
   * Checks each element type of a spread argument against the rest parameter's type at successive
   * positions, and returns the index of the last position used. Reports go through `myTypeChecker`
   * with the spread argument as anchor.
   */
  private int validateSpread(
    @NotNull JSCallExpression node,
    JSType parameterComponentType,
    int paramIndex,
    @NotNull JSSpreadExpression spreadArgument,
    JSGenericTypeEvaluationFunction genericEvaluationFunction,
    @NotNull ProcessingContext context,
    int functionParameterLength
  ) {
    final JSType spreadType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(
      JSResolveUtil.getExpressionJSType(spreadArgument.getExpression())
    );

    if (spreadType instanceof JSTupleType) {
      JSTupleType tupleType = (JSTupleType)spreadType;

      // For a fixed-length tuple, each element is checked at its own position and the index
      // advances once per element.
      if (tupleType.getMaxLength() != Integer.MAX_VALUE) {
        for (int tupleIndex = 0; tupleIndex < tupleType.getMaxLength(); ++tupleIndex) {
          myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
            spreadArgument,
            modifyParameterTypeFromCall(parameterComponentType, genericEvaluationFunction, node, true, paramIndex, functionParameterLength),
            null,
            "javascript.argument.type.mismatch",
            context,
            tupleType.getTypeByIndex(tupleIndex)
          );
          ++paramIndex;
        }
      } else {
        // For an unbounded tuple, the leading elements are checked position by position, then the
        // trailing spread's component type is checked at the current index without advancing it.
        List<JSType> types = tupleType.getTypes();

        // last one is spread tail
        JSType item = ContainerUtil.getLastItem(types);
        // An unbounded tuple must end in a spread type; this assertion depends on that.
        assert item instanceof JSSpreadType;

        for (int tupleIndex = 0; tupleIndex < types.size() - 1; ++tupleIndex) {
          myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
            spreadArgument,
            modifyParameterTypeFromCall(parameterComponentType, genericEvaluationFunction, node, true, paramIndex, functionParameterLength),
            null,
            "javascript.argument.type.mismatch",
            context,
            tupleType.getTypeByIndex(tupleIndex)
          );
          ++paramIndex;
        }
        myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
          spreadArgument,
          modifyParameterTypeFromCall(parameterComponentType, genericEvaluationFunction, node, true, paramIndex, functionParameterLength),
          null,
          "javascript.argument.type.mismatch",
          context,
          ((JSSpreadType)item).getComponentType()
        );
      }
    }
    else if (spreadType != null) {
      // A non-tuple spread, such as an array, is checked once, using its indexable component type.
      myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
        spreadArgument,
        modifyParameterTypeFromCall(parameterComponentType, genericEvaluationFunction, node, true, paramIndex, functionParameterLength),
        null,
        "javascript.argument.type.mismatch",
        context,
        JSTypeUtils.getIndexableComponentType(spreadType)
      );
    }
    return paramIndex;
  }

  /**
   * Moves to the next argument-to-parameter mapping like an odometer. From the last argument
   * backward, it finds one bound to an optional or rest parameter that is not the last parameter,
   * moves it one parameter forward, and re-matches the arguments after it. For `(a, b?, c?)` with
   * two arguments, [0,1] becomes [0,2], and then no step remains, so it returns false.
   */
  protected boolean obtainNextMatchedParams(final int[] matchedParams, final JSParameterItem[] parameters) {
    for (int argIndexToShift = matchedParams.length - 1; argIndexToShift >= 0; --argIndexToShift) {
      if (matchedParams[argIndexToShift] < parameters.length - 1) {
        int oldParamIndex = matchedParams[argIndexToShift];

        if (parameters[oldParamIndex].isOptional() || parameters[oldParamIndex].getTypeDecorator().isRest()) {
          int newParamIndex = oldParamIndex + 1;
          // If the next parameter is a rest parameter, the arguments after this one may share it,
          // so re-matching starts there; otherwise it starts past the parameter this argument now
          // takes.
          int paramOffset = newParamIndex < parameters.length &&
                            parameters[newParamIndex].getTypeDecorator().isRest()
                            ? newParamIndex : (newParamIndex + 1);


          // The argument's own index is incremented only after the arguments after it were
          // re-matched with success.
          if (tryMakeInitialMatch(matchedParams, argIndexToShift + 1, paramOffset, parameters)) {
            ++matchedParams[argIndexToShift];
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Greedily binds the arguments from `matchedParamsOffset` onward to parameters from
   * `paramsOffset` onward. A rest parameter absorbs any number of arguments because the offset
   * does not advance past it. The mapping fits only if the required parameters are no more than
   * the arguments, and the arguments do not exceed the remaining parameters unless a rest
   * parameter exists.
   */
  private static boolean tryMakeInitialMatch(final int[] matchedParams, int matchedParamsOffset, int paramsOffset, final JSParameterItem[] parameters) {
    if (matchedParamsOffset > matchedParams.length) return false;
    if (paramsOffset > parameters.length) return false;

    int argumentsToMatch = matchedParams.length - matchedParamsOffset;
    int totalParametersToMatch = 0;
    boolean hasRest = false;

    for (int i = paramsOffset; i < parameters.length; i++) {
      if (parameters[i].getTypeDecorator().isRest()) {
        hasRest = true;
      }
      else if (!parameters[i].isOptional()) {
        totalParametersToMatch++;
      }
    }

    boolean fits = totalParametersToMatch <= argumentsToMatch && (hasRest || argumentsToMatch <= parameters.length - paramsOffset);
    if (!fits) return false;

    for (int i = matchedParamsOffset; i < matchedParams.length; ++i) {
      // Once the remaining arguments exactly equal the remaining required parameters, optional and
      // rest parameters are skipped. For `(a?, b)` with one argument this binds it to `b`. The
      // loop ends because at least one required parameter lies ahead.
      if (totalParametersToMatch == matchedParams.length - i) {
        while (parameters[paramsOffset].getTypeDecorator().isRest() || parameters[paramsOffset].isOptional()) {
          ++paramsOffset;
        }
      }
      matchedParams[i] = paramsOffset;

      if (!parameters[paramsOffset].getTypeDecorator().isRest())  {
        if (!parameters[paramsOffset].isOptional()) {
          --totalParametersToMatch;
        }
        ++paramsOffset;
      }
    }

    return true;
  }

  @Contract("!null, _, _, _, _, _ -> !null")
  @Nullable
  protected final JSType modifyParameterTypeFromCall(
    @Nullable JSType type,
    @NotNull JSGenericTypeEvaluationFunction genericEvaluationFunction,
    @NotNull JSCallExpression callExpression,
    final boolean isRestTuple,
    int argIndex,
    int signatureParameterCount
  ) {
    // For a rest parameter whose generically evaluated iterable type is a tuple, the argument gets
    // the tuple element for its position; in every other case the type is simply evaluated
    // generically.
    if (type instanceof JSRestTypeImpl && isRestTuple) {
      final JSType nested = ((JSRestTypeImpl)type).getIterableType();

      final JSType toProcess =
        TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(genericEvaluationFunction.evaluate(nested));

      if (toProcess instanceof JSTupleType) {
        return verifyAndModifyByTuple((JSTupleType)toProcess, callExpression, argIndex, signatureParameterCount);
      }
    }

    return genericEvaluationFunction.evaluate(type);
  }

  @Nullable
  private JSType verifyAndModifyByTuple(@NotNull JSTupleType type, @NotNull JSCallExpression callExpression, int argIndex, int signatureParameterCount) {
    // The rest parameter is taken to be the last in the signature. For `f(a, ...r: [string,
    // number])`, restPosition is 1, so argument index 2 maps to tuple element 1, `number`.
    int restPosition = signatureParameterCount - 1;
    int tupleElement = argIndex - restPosition;

    if (type.hasTypeByIndex(tupleElement)) {
      return type.getTypeByIndex(tupleElement);
    }

    int maxLength = type.getMaxLength();
    //noinspection SpellCheckingInspection
    String fromUpTo;

    // This builds the allowed-count text: "0" for an empty tuple, "from 1 up to 3" for the example
    // above, or "1 or more" for an unbounded one.
    if (maxLength == 0) {
      fromUpTo = "0";
    }
    else if (maxLength != Integer.MAX_VALUE) {
      fromUpTo = "from " + restPosition + " up to " + (signatureParameterCount + maxLength - 1);
    }
    else {
      fromUpTo = restPosition + " or more";
    }

    // For a bounded tuple, the count problem is registered only for the argument at index
    // `signatureParameterCount + maxLength - 1` (3 in the example); an unbounded tuple registers
    // it for every argument that has no element.
    if (maxLength == Integer.MAX_VALUE || argIndex == (signatureParameterCount + maxLength - 1)) {
      registerProblem(callExpression, JSBundle.message("javascript.invalid.number.of.parameters", fromUpTo));
    }

    // A null result marks that no tuple element exists for this argument.
    return null;
  }

  /**
   * Overridable factory for the reporter that `checkCallParameters` creates for each call.
   */
  protected DefaultReporter createReporter(@Nullable JSExpression node) {
    return new DefaultReporter(node);
  }

  /**
   * Evaluates the parameter's inferred type with the call's generic function and checks the
   * argument against it, passing the declaration when the parameter is a `JSParameter`;
   * `checkArgumentsWithOffset` treats a false result as a reported error.
   */
  protected boolean checkCallArgumentType(
    @NotNull JSParameterItem parameter,
    @Nullable JSExpression expression,
    @NotNull JSCallExpression node,
    @NotNull ProcessingContext processingContext,

    @NotNull JSGenericTypeEvaluationFunction function
  ) {
    return myTypeChecker.checkExpressionIsAssignableToTypeAndReportError(
      expression,
      function.evaluate(parameter.getInferredType()),
      parameter instanceof JSParameter ? (JSParameter)parameter : null,
      "javascript.argument.type.mismatch",
      processingContext,
      false
    );
  }

  /**
   * Default hook that accepts any resolve result without inspecting its arguments.
   */
  protected boolean processMethodExpressionResolveResult(
    JSCallExpression callExpression,
    JSReferenceExpression methodExpression,
    PsiElement resolveResult,
    JSType type
  ) {
    return true;
  }
}
