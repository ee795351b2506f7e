/*
 * Walks JavaScript PSI and reports type problems into a ProblemsHolder, skipping elements whose
 * dialect is TypeScript or Flow. Each visit method first calls isAcceptable, then hands the node
 * to a JSTypeChecker or JSFunctionSignatureChecker built by JSAnalysisHandlersFactory for that
 * element, or to ValidateTypesUtil helpers. When the holder's file is a JSFile, the dialect is
 * computed once in the constructor and reused; otherwise it is looked up per element. Calls whose
 * callee resolves only to non-callable types are reported with quick fixes, setters are compared
 * with their getters, and yield expressions are checked against the declared return type's
 * component type.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSIncompatibleTypesComparisonInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance is bound to one ProblemsHolder, and every checker it creates registers problems
 * into that holder.
 */
public class JSTypeInspectionVisitor extends JSElementVisitor {
  protected final @NotNull ProblemsHolder myHolder;
  /**
   * Null when the holder's file is not a JSFile, in which case dialectOfElement looks the dialect
   * up for each element.
   */
  protected final @Nullable DialectOptionHolder myFileDialect;

  public JSTypeInspectionVisitor(@NotNull final ProblemsHolder holder) {
    myHolder = holder;
    PsiFile file = holder.getFile();
    myFileDialect = file instanceof JSFile ? DialectDetector.dialectOfElement(file) : null;
  }

  protected @NotNull DialectOptionHolder dialectOfElement(@NotNull PsiElement e) {
    // The cached file dialect wins; if the per-element lookup fails, OTHER is returned, so callers
    // never get null.
    return myFileDialect != null ? myFileDialect : ObjectUtils.notNull(DialectDetector.dialectOfElement(e), DialectOptionHolder.OTHER);
  }

  protected boolean isAcceptable(@NotNull PsiElement e) {
    DialectOptionHolder dialect = dialectOfElement(e);
    // Every visit method calls this first and returns without reporting when it is false. Because
    // TypeScript and Flow elements are rejected here, they are never checked by this class.
    return !dialect.isTypeScript && !dialect.isFlow;
  }

  @Override
  public void visitElement(PsiElement element) {
    if (!isAcceptable(element)) return;
    // Function declarations are reached through their name identifier token rather than through a
    // dedicated visit method.
    if (JSKeywordSets.IDENTIFIER_NAMES.contains(element.getNode().getElementType())) {
      JSNamedElement namedElement = JSPsiImplUtils.findElementFromNameIdentifier(element);
      if (namedElement instanceof JSFunction) {
        JSFunction function = (JSFunction)namedElement;

        IElementType elementType = function.getNode().getElementType();
        // Only declaration element types pass this test; function expressions get their getter and
        // setter check in visitJSFunctionExpression instead.
        if (JSElementTypes.FUNCTION_DECLARATIONS.contains(elementType)) {
          checkFunctionDeclaration(function);
        }
      }
    }
  }

  @Override
  public void visitJSCallExpression(final JSCallExpression node) {
    if (isAcceptable(node)) checkIsCallable(node);
  }

  /**
   * Returns false only when a problem was registered. A callee that is not a plain reference, such
   * as (f())(), is not examined, and the method returns true.
   */
  protected boolean checkIsCallable(@NotNull JSCallExpression node) {
    JSExpression methodExpression = node.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) {
      return true;
    }

    JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
    // Every resolve candidate is scanned, and a single callable candidate is enough to suppress
    // the report.
    ResolveResult[] resolveResults = referenceExpression.multiResolve(false);

    boolean hasValidResolveResult = false;
    boolean hasCallableElement = false;
    boolean hasCallablePromise = false;
    for (ResolveResult r : resolveResults) {
      if (r.isValidResult()) {
        hasValidResolveResult = true;
        PsiElement element = r.getElement();
        JSType jsType = JSTypeUtils.getTypeOfElement(element);
        // For a field, the declared type is narrowed by type guards in effect at this reference,
        // so a field checked with typeof before the call can count as callable.
        if (element instanceof JSFieldVariable) jsType = JSTypeEvaluator.getTypeFromTypeGuard(element, referenceExpression, jsType, element);

        // If the signature checker declines this candidate, the call is treated as valid and no
        // other candidate is looked at.
        if (!getFunctionSignatureChecker(node).processMethodExpressionResolveResult(
          node,
          referenceExpression,
          element,
          jsType
        )) {
          return true;
        }

        // A candidate counts as callable if its type is unknown, its type source is not strict,
        // the type is callable (as a constructor for new), or the element may evaluate to a
        // function. The loop stops at the first such candidate.
        if (jsType == null ||
            !jsType.getSource().isStrict() ||
            getFunctionSignatureChecker(node).isCallableType(node instanceof JSNewExpression, jsType, node) ||
            // an element that may evaluate to a function (e.g. a getter returning a lambda) counts as callable
            element != null && JSPsiImplUtils.calculatePossibleFunction(element, methodExpression, true) != null
        ) {
          hasCallableElement = true;
          break;
        }
        else if (jsType instanceof JSGenericTypeImpl &&
            JSTypeUtils.isExactlyPromiseLikeType(jsType)) {
          // The predicate accepts any argument type.
          JSType promiseArg = JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)jsType, t -> true, false);
          if (promiseArg != null && getFunctionSignatureChecker(node).isCallableType(node instanceof JSNewExpression, promiseArg, node)) {
            hasCallablePromise = true;
          }
        }
      }
    }

    // don't report if no resolved element or there are valid functions
    if (hasValidResolveResult && !hasCallableElement) {
      List<LocalQuickFix> fixes = new ArrayList<>();
      JSArgumentList argumentList = node.getArgumentList();


      PsiElement function;
      // The getter wording and remove-arguments fix apply only when there is exactly one resolve
      // result and it is a get accessor. For example, obj.size() where size is declared as get
      // size().
      boolean isProperty =
        resolveResults.length == 1 && (function = resolveResults[0].getElement()) instanceof JSFunction && ((JSFunction)function).isGetProperty();
      if (argumentList != null && isProperty) {
        // Removing the argument list turns the call into a plain property read.
        fixes.add(JSFixFactory.getInstance().removeASTNodeFix("javascript.term.does.not.evaluate.to.function2.fix", argumentList));
      }
      if (hasCallablePromise) {
        fixes.add(JSFixFactory.getInstance().createInsertAwaitFix(node.getMethodExpression(), false));
      }


      // The problem is placed on the reference's name identifier, not on the whole call
      // expression.
      getNonEmptyTypeChecker(node).registerProblem(
        referenceExpression.getReferenceNameElement(),
        JSBundle.message(isProperty
                         ? "javascript.term.does.not.evaluate.to.function2"
                         : "javascript.term.does.not.evaluate.to.function"),
        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node),
        ContainerUtil.toArray(fixes, LocalQuickFix[]::new)
      );
      return false;
    }
    return true;
  }

  protected JSTypeChecker getNonEmptyTypeChecker(@NotNull PsiElement context) {
    return JSAnalysisHandlersFactory.forElement(context).getTypeChecker(myHolder);
  }

  /**
   * Overridable hook that here returns the same checker as getNonEmptyTypeChecker. Some visit
   * methods call this one and others call getNonEmptyTypeChecker directly, so an override affects
   * only the former.
   */
  protected JSTypeChecker getTypeChecker(@NotNull PsiElement context) {
    return getNonEmptyTypeChecker(context);
  }

  protected @NotNull JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull PsiElement context) {
    return JSAnalysisHandlersFactory.forElement(context).getFunctionSignatureChecker(myHolder);
  }

  @Override
  public void visitJSConditionalExpression(final JSConditionalExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkTypesInConditionalExpr(node, getTypeChecker(node));
  }

  @Override
  public void visitJSPrefixExpression(final JSPrefixExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkNumericTypesInUnaryOperation(node.getOperationSign(), node.getExpression(), getTypeChecker(node));
  }

  @Override
  public void visitJSPostfixExpression(final JSPostfixExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkNumericTypesInUnaryOperation(node.getOperationSign(), node.getExpression(), getTypeChecker(node));
  }

  @Override
  public void visitJSProperty(JSProperty node) {
    if (!isAcceptable(node)) return;

    // The expected type comes from the property's documentation comment. If there is no documented
    // type or no value, nothing is checked.
    String type = JSDocumentationUtils.findType(node);
    JSExpression value = node.getValue();
    if (type != null && value != null) {
      // The type built from the documented text gets a strict type source attached to the
      // property.
      JSType jsType = JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(node, true));
      getTypeChecker(node).checkExpressionIsAssignableToTypeAndReportError(
        value,
        jsType,
        "javascript.initializer.type.mismatch",
        node,
        true
      );
    }
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    if (!isAcceptable(node)) return;
    getNonEmptyTypeChecker(node).checkTypesInReturnStatement(node);
  }

  @Override
  public void visitJSVariable(final JSVariable node) {
    if (!isAcceptable(node)) return;

    JSExpression initializer = node.getInitializer();
    // A declaration without an initializer, such as var x;, has no value to compare.
    if (initializer == null) return;
    getNonEmptyTypeChecker(node).checkExpressionIsAssignableToVariable(node, initializer, "javascript.initializer.type.mismatch");
  }

  @Override
  public void visitJSBinaryExpression(JSBinaryExpression node) {
    if (!isAcceptable(node)) return;

    JSTypeChecker checker = getTypeChecker(node);
    IElementType sign = node.getOperationSign();
    JSExpression lOperand = node.getLOperand();
    if (lOperand == null) return;
    JSExpression rOperand = node.getROperand();
    if (rOperand == null) return;

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(node);
    final boolean ecma = holder != null && holder.isECMA4;
    // In ECMAScript 4 dialects, multiplicative and shift operators and binary minus coerce both
    // operands to Number. Each operand is checked against Number, and the return skips the as/is
    // and comparison checks below.
    if (ecma &&
        (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
         JSTokenTypes.SHIFT_OPERATIONS.contains(sign) ||
         sign == JSTokenTypes.MINUS
        )) {
      JSType numberType = JSNamedType.createType("Number", JSTypeSourceFactory.createTypeSource(lOperand, true), JSContext.INSTANCE);
      checker.checkExpressionIsAssignableToTypeAndReportError(lOperand, numberType,
                                                              "javascript.expression.type.implicitly.coerced.to.unrelated.type", null, false);
      checker.checkExpressionIsAssignableToTypeAndReportError(rOperand, numberType,
                                                              "javascript.expression.type.implicitly.coerced.to.unrelated.type", null, false);
      return;
    }

    final PsiElement resolve;
    // For as and is, the right operand must denote a type. A reference is checked only when its
    // first resolve result is a variable or function, so unresolved references and references to
    // other elements are left alone. Any other expression form is always checked.
    if (sign == JSTokenTypes.AS_KEYWORD || sign == JSTokenTypes.IS_KEYWORD) {
      if (rOperand instanceof JSReferenceExpression) {
        ResolveResult[] results = ((JSReferenceExpression)rOperand).multiResolve(false);
        if (results.length > 0 && ((resolve = results[0].getElement()) instanceof JSVariable || resolve instanceof JSFunction)) {
          checker.checkIfProperTypeReference(rOperand);
        }
      }
      else {
        checker.checkIfProperTypeReference(rOperand);
      }
    }
    // Comparison types are checked here only when JSIncompatibleTypesComparisonInspection does not
    // accept the node.
    if (!JSIncompatibleTypesComparisonInspection.isAcceptable(node)) {
      ValidateTypesUtil.checkTypesInComparison(node, checker);
    }
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
    if (!isAcceptable(node)) return;
    ValidateTypesUtil.checkTypesInAssignment(node, getNonEmptyTypeChecker(node));
  }

  /**
   * Compares a setter with the getter of the same name only when the setter has exactly one
   * parameter and its parent is a class that is not bindable. Setters with any other parameter
   * count, outside a class, or without a matching getter are skipped.
   */
  protected void checkGetterAndSetter(@NotNull JSFunction function) {
    if (function.isSetProperty()) {
      JSParameterList parameterList = function.getParameterList();
      // A missing parameter list is treated as zero parameters, so the setter is skipped.
      JSParameterListElement[] params = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;

      if (params.length == 1) {
        final PsiElement element = JSResolveUtil.findParent(function);

        if (element instanceof JSClass && !JSAnnotatingVisitor.isBindable((JSClass)element)) {
          final JSFunction getter = ((JSClass)element).findFunctionByNameAndKind(function.getName(), JSFunction.FunctionKind.GETTER);

          if (getter != null) {
            // The getter's return type may be null, and validateSetter reports it as empty.
            JSType retType = getter.getReturnType();
            JSType setterType = params[0].getJSType();
            validateSetter(function, getter, params[0], setterType, retType);
          }
        }
      }
    }
  }

  /**
   * Overridable step run for each function declaration found through visitElement. Here it only
   * checks getter and setter pairs.
   */
  protected void checkFunctionDeclaration(@NotNull JSFunction function) {
    checkGetterAndSetter(function);
  }

  @Override
  public void visitJSFunctionExpression(final JSFunctionExpression node) {
    if (!isAcceptable(node)) return;

    // When a return expression is found for the function, it is checked as if it were the value of
    // a return statement.
    JSExpression returnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(node);
    if (returnExpression != null) {
      getNonEmptyTypeChecker(node).checkTypesInReturnStatement(returnExpression);
    }

    checkGetterAndSetter(node);
  }

  protected void validateSetter(@NotNull JSFunction setter,
                                @NotNull JSFunction getter,
                                JSParameterListElement param,
                                JSType setterType,
                                JSType retType) {
    // If either type is any, or a union that reports itself as any, nothing is compared.
    if (!(isAny(setterType) || isAny(retType))) {
      if (!JSTypeUtils.areTypesCompatible(setterType, retType, null, setter)) {
        PsiElement typeElement = param.getTypeElement();
        // The problem is placed on the parameter's type annotation when there is one, otherwise on
        // the parameter itself.
        getTypeChecker(setter).registerProblem(
          typeElement != null ? typeElement:param,
          JSBundle.message("javascript.validation.message.set.method.type.is.different.from.getter",
                           retType != null ? retType.getTypeText(JSType.TypeTextFormat.PRESENTABLE):"empty"),
          ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(setter)
        );
      }
    }
  }

  @Override
  public void visitJSForInStatement(JSForInStatement node) {
    if (!isAcceptable(node)) return;

    getTypeChecker(node).checkTypesInForIn(node);
    super.visitJSForInStatement(node);
  }

  @Override
  public void visitJSYieldExpression(JSYieldExpression expression) {
    if (!isAcceptable(expression)) return;

    DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(expression);
    // Yield is checked only in ECMAScript 6 or TypeScript dialects, and a bare yield with no
    // operand is skipped below.
    if (optionHolder == null || (!optionHolder.isECMA6 && !optionHolder.isTypeScript)) return;

    JSExpression subExpression = expression.getExpression();
    if (subExpression == null) return;

    // The nearest enclosing file, module, function or decorator is found. Unless it is a function,
    // for example a yield inside a decorator, nothing is checked.
    PsiElement containerParent = PsiTreeUtil.getParentOfType(
      expression,
      JSFile.class,
      TypeScriptModule.class,
      JSFunction.class,
      ES6Decorator.class
    );
    if (!(containerParent instanceof JSFunction)) {
      return;
    }
    JSFunction function = (JSFunction)containerParent;
    JSType expressionType = JSResolveUtil.getExpressionJSType(subExpression);
  
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(subExpression);
    JSTypeChecker typeChecker = getTypeChecker(expression);
    // For yield*, the operand must be iterable. Both its type and the substituted type are tried.
    // A null type makes the first test true, so substitute() is never called on null.
    if (expression.isIterable() && !isPossiblyIterableType(expressionType) && !isPossiblyIterableType(expressionType.substitute())) {
      typeChecker.registerProblem(subExpression, JSBundle.message("javascript.validation.generators.yield.not.iterable"), null);
      return;
    }

    JSType returnType = function.getReturnType();
    // Without an explicitly declared return type there is nothing to compare the yielded value
    // with.
    if (!function.hasExplicitlyDeclaredReturnType()) {
      return;
    }

    // For yield*, the element type of the delegated iterable is compared; for a plain yield, the
    // value's own type is compared. For example, yield* [1, 2] compares number with the return
    // type's component type.
    JSType expressionComponentType =
      expression.isIterable() && expressionType != null ? JSTypeUtils.getIterableComponentType(expressionType) : expressionType;
    JSType componentType = JSTypeUtils.getIterableComponentType(returnType);
    // If either component type cannot be determined, the assignability check and report are
    // skipped.
    if (componentType != null &&
        expressionComponentType != null &&
        !componentType.isDirectlyAssignableType(expressionComponentType, context)) {
      typeChecker.registerProblem(
        subExpression,
        JSBundle.message("javascript.validation.generators.yield.not.assignable.to.return",
                         componentType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                         expressionComponentType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)), null);
    }
  }

  /**
   * A null or any type counts as possibly iterable, so values of unknown type are never reported
   * as not iterable.
   */
  @Contract("null -> true")
  public boolean isPossiblyIterableType(@Nullable JSType expressionType) {
    return expressionType == null || isAny(expressionType) || JSTypeUtils.getIterableComponentType(expressionType) != null;
  }

  /**
   * A union counts as any only when the union itself reports it.
   */
  private static boolean isAny(final JSType expressionType) {
    return expressionType instanceof JSAnyType ||
           expressionType instanceof JSUnionType && ((JSUnionType)expressionType).isAnyType();
  }
}
