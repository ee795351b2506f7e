/*
 * Checks whether the type of a JavaScript, TypeScript or ActionScript expression fits a target
 * type, and reports a problem with quick fixes through the shared JSProblemReporter when it does
 * not. The entry points for variable initializers and return statements work out the target type
 * and pass the expression down a chain of overloads. That chain turns a type string into a JSType,
 * adds a ProcessingContext with a comparison cache, computes the expression type and then runs the
 * core check. The core check returns early on dialect-specific exemptions and asks JSResolveUtil
 * whether the types are assignable. On a mismatch it builds a message and a list of fixes that
 * depends on the dialect. Subclasses can change the outcome through the protected hooks.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptTypeGuardFixHelper;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.TypeGuardSurroundKind;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Holds no state apart from the reporter, so the same checker can be reused for many expressions
 * as long as the reporter accepts every problem.
 */
public class JSTypeChecker {

  /**
   * Every problem found by this class or its subclasses ends up here, because registerProblem
   * forwards to it unchanged.
   */
  @NotNull
  protected final JSProblemReporter<?> myReporter;

  public JSTypeChecker(@NotNull JSProblemReporter<?> reporter) {
    myReporter = reporter;
  }

  /**
   * Final, so overrides cannot bypass the reporter; a null highlight type is passed on as is.
   */
  public final void registerProblem(PsiElement place,
                                    String message,
                                    @Nullable ProblemHighlightType highlightType,
                                    LocalQuickFix... fixes) {
    myReporter.registerProblem(place, message, highlightType, fixes);
  }
  /**
   * @param widenLiteralTypes when {@code true}, literal and enum types will be widened (converted) to its type
   * if type under check isn't literal or enum. */
  public final void checkExpressionIsAssignableToTypeAndReportError(@Nullable final JSExpression expr, @Nullable final String type,
                                                                    @NotNull final String problemKey,
                                                                    @Nullable final PsiElement typeOwner, boolean widenLiteralTypes) {
    // The string "*" is treated like a missing type: no JSType is built and nothing is reported,
    // as happens for a null type or expression.
    if ("*".equals(type) || type == null || expr == null) return;
    // The created type takes its source from the expression, so it is tied to the expression's
    // place rather than to the type owner.
    checkExpressionIsAssignableToTypeAndReportError(expr, JSTypeUtils.createType(type, JSTypeSourceFactory.createTypeSource(expr)), problemKey, typeOwner, widenLiteralTypes);
  }

  /** @param widenLiteralTypes when {@code true}, literal and enum types will be widened (converted) (to its type) if type under check
   *  isn't literal or enum.
   * @return true if type is assignable for target type, false otherwise */
  public final boolean checkExpressionIsAssignableToTypeAndReportError(@Nullable final JSExpression expr,
                                                                       @Nullable final JSType jsType, @NotNull String problemKey,
                                                                       @Nullable final PsiElement typeOwner, boolean widenLiteralTypes) {
    // The context is fetched once here and then passed to every later assignability test and to
    // fix creation for this expression.
    final ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(expr);
    return checkExpressionIsAssignableToTypeAndReportError(expr, jsType, typeOwner, problemKey, context, widenLiteralTypes);
  }

  /** @param widenLiteralTypes when {@code true}, literal and enum types will be widened (converted) (to its type) if type under check
   *  isn't literal or enum. */
  public boolean checkExpressionIsAssignableToTypeAndReportError(@Nullable final JSExpression expr,
                                                                 @Nullable final JSType jsType,
                                                                 @Nullable final PsiElement typeOwner,
                                                                 @NotNull String problemKey,
                                                                 @Nullable ProcessingContext context, boolean widenLiteralTypes) {
    // This runs before the expression type is computed, so a null, any, static or loose target
    // type never causes the expression to be evaluated.
    if (canSkipTypeChecking(expr, jsType)) return true;
    // With widening on, a literal or enum expression type is expanded against the contextual
    // expected type, so a string literal type can become string when the expected type is not a
    // literal type.
    final JSType expressionJSType = getExpressionTypeForChecking(expr, widenLiteralTypes);
    return checkExpressionIsAssignableToTypeAndReportError(expr, jsType, typeOwner, problemKey, context, expressionJSType);
  }

  public boolean checkExpressionIsAssignableToTypeAndReportError(JSExpression expr,
                                                                 @Nullable JSType jsType,
                                                                 @Nullable PsiElement typeOwner,
                                                                 @NotNull String problemKey,
                                                                 @Nullable ProcessingContext context,
                                                                 @Nullable JSType expressionJSType) {
    // An expression whose type cannot be evaluated is accepted rather than reported.
    if (expressionJSType == null) return true;

    // Subclasses can exempt expressions here before any dialect rule applies.
    if (skipByExpressionType(expr, expressionJSType)) return true;

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(expr);
    final boolean isTypescript = holder != null && holder.isTypeScript;
    final boolean isActionScript = holder != null && holder.isECMA4;
    // Outside TypeScript, an expression type that is a named type in static context is never
    // checked.
    if (!isTypescript && expressionJSType instanceof JSNamedType &&
        ((JSNamedType)expressionJSType).isStaticOrInstance() == JSContext.STATIC) return true;

    // A non-strict expression type is accepted in every dialect except ActionScript, which checks
    // it anyway.
    if (!expressionJSType.getSource().isStrict() && !isActionScript) {
      return true;
    }

    // Assignable types pass, with one ActionScript exception: null assigned to a numeric type is
    // reported as an implicit coercion. That report carries the same fixes as a mismatch and the
    // method returns false.
    if (JSResolveUtil.isAssignableJSType(jsType, expressionJSType, context)) {
      if (isActionScript && jsType != null && ValidateTypesUtil.checkIfNullIsAssignedToNumeric(
        expr, jsType, expressionJSType)) {
        registerProblem(expr, JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type",
                                               jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                               expressionJSType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        getFixes(expr, jsType, typeOwner, expressionJSType, context, holder).toArray(LocalQuickFix.EMPTY_ARRAY));
        return false;
      }
      return true;
    }

    // An empty object literal may initialize a record-typed target. This does not hold when the
    // literal is a call argument, a returned value or a function expression body, where the normal
    // check still applies.
    final PsiElement expressionTypeSource = expressionJSType.getSource().getSourceElement();
    if (expressionTypeSource instanceof JSObjectLiteralExpression &&
        !(expr.getParent() instanceof JSArgumentList) &&
        !(expr.getParent() instanceof JSReturnStatement) &&
        !(expr.getParent() instanceof JSFunctionExpression) &&
        ((JSObjectLiteralExpression)expressionTypeSource).getProperties().length == 0 &&
        JSTypeUtils.getValuableType(jsType) instanceof JSRecordType) {
      return true; // an empty object literal is accepted for a record type here
    }

    // Finds the object whose type decides dynamic access: for a call it is the callee, and for a
    // reference it is the qualifier. For example, a.b.c() gives the callee a.b.c and then the
    // qualifier a.b. A new expression whose callee is an array literal has no such target.
    JSExpression exprToCheckForProxy = expr;
    if (exprToCheckForProxy instanceof JSCallExpression) {
      exprToCheckForProxy = ((JSCallExpression)exprToCheckForProxy).getMethodExpression();
      if (expr instanceof JSNewExpression && exprToCheckForProxy instanceof JSArrayLiteralExpression) {
        exprToCheckForProxy = null;
      }
    }
    if (exprToCheckForProxy instanceof JSReferenceExpression) {
      exprToCheckForProxy = ((JSReferenceExpression)exprToCheckForProxy).getQualifier();
    }

    // Outside TypeScript, the mismatch is not reported when that target's type is XML, XMLList or
    // a subclass of flash.utils.Proxy. The same holds in plain JavaScript, or with no dialect,
    // when a this expression has an XML-backed class type. Literal targets are never looked up.
    if (exprToCheckForProxy != null && !(exprToCheckForProxy instanceof JSLiteralExpression) &&
        !isTypescript) {
      final String typeOfImmediateTarget =
        ActionScriptResolveUtil.getQualifiedExpressionType(exprToCheckForProxy, expr.getContainingFile());
      if (typeOfImmediateTarget != null) {
        final PsiElement typeOfTarget = JSResolveUtil.findType(typeOfImmediateTarget, exprToCheckForProxy, true);
        if (typeOfTarget instanceof JSClass) {
          if ("XML".equals(typeOfImmediateTarget) || "XMLList".equals(typeOfImmediateTarget)) {
            return true;
          }
          if ((holder == null||holder.isJavaScript()) && typeOfTarget instanceof XmlBackedJSClass && expr instanceof JSThisExpression) {
            return true;
          }
          // Proxy is looked up through the ActionScript class resolver in the target's resolve
          // scope; if it cannot be found, this exemption does not apply.
          final JSClassResolver resolver =
            JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4)
              .getClassResolver();
          final PsiElement parentClass = resolver
            .findClassByQName("flash.utils.Proxy", typeOfTarget.getResolveScope());
          if (parentClass instanceof JSClass && JSInheritanceUtil.isParentClass((JSClass)typeOfTarget, (JSClass)parentClass, false)) {
            return true;
          }
        }
      }
    }

    // Only a real mismatch reaches this point; the message may carry a chain of nested reasons,
    // and the fixes depend on the dialect and on the type owner.
    String message = buildAssignableErrorMessage(expr, jsType, expressionJSType, holder, problemKey, context);

    final Collection<LocalQuickFix> fixes = getFixes(expr, jsType, typeOwner, expressionJSType, context, holder);

    // Here the highlight type is chosen by ValidateTypesUtil from the expression's place, unlike
    // the fixed type used for the coercion report above.
    registerProblem(
      expr,
      message,
      ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(expr),
      fixes.toArray(LocalQuickFix.EMPTY_ARRAY)
    );
    return false;
  }

  /**
   * Hook for subclasses; the base checker never skips by expression type.
   */
  protected boolean skipByExpressionType(@NotNull JSExpression expr,
                                         @Nullable final JSType expressionJSType) {
    return false;
  }

  @Nullable
  private JSType getExpressionTypeForChecking(@Nullable final JSExpression expr, boolean widenLiteralTypes) {
    final JSType expressionJSType = getExpressionType(expr);
    // Without an expression there is no contextual type to look up, so the unwidened result is
    // returned.
    if (expr != null && widenLiteralTypes) {
      final JSType contextual = JSDialectSpecificHandlersFactory.findExpectedType(expr, JSExpectedTypeKind.CONTEXTUAL);
      return JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(expressionJSType, contextual);
    }
    return expressionJSType;
  }

  @Nullable
  protected JSType getExpressionType(JSExpression expr) {
    // Composite types are optimized before they are compared, so every later test works on the
    // optimized form.
    final JSType evaluatedType = JSResolveUtil.getExpressionJSType(expr);
    return JSCompositeTypeImpl.optimizeTypeIfComposite(evaluatedType);
  }

  protected boolean canSkipTypeChecking(JSExpression expr,
                                        @Nullable final JSType jsType) {
    // A missing target type or expression, or the any type, is always accepted.
    if (jsType == null || expr == null || jsType instanceof JSAnyType) return true;
    if (jsType instanceof JSNamedType && ((JSNamedType)jsType).isStaticOrInstance() == JSContext.STATIC) return true;
    // A target type that is neither ECMA nor strict is skipped unless it contains a function type,
    // so loose function types are still checked.
    if (!jsType.getSource().isEcma() && !jsType.getSource().isStrict() && !JSTypeUtils.hasFunctionType(jsType, false, expr)) {
      return true;
    }
    return false;
  }

  /**
   * Does nothing in this class.
   */
  public void checkIfProperTypeReference(JSExpression rOperand) {
  }

  @NotNull
  private static Collection<LocalQuickFix> getFixes(JSExpression expr,
                                                    @NotNull JSType declaredJSType,
                                                    @Nullable PsiElement elementToChangeTypeOf,
                                                    @NotNull JSType expressionJSType,
                                                    ProcessingContext context,
                                                    @Nullable DialectOptionHolder holder) {

    // Spread expressions get no fixes at all, not even inheritance or signature changes.
    if (expr instanceof JSSpreadExpression) {
      return ContainerUtil.emptyList();
    }

    final Collection<LocalQuickFix> fixes = new ArrayList<>();
    String expressionType = formatTypeForFix(expressionJSType, holder);
    String declaredTypeText = JSTypeChecker.formatTypeForFix(declaredJSType, holder);
    // Cast fixes are considered in every ActionScript case, but in TypeScript only for named
    // target types that are not primitive literal types.
    if (holder != null && (holder.isTypeScript && declaredJSType instanceof JSNamedType && !(declaredJSType instanceof JSPrimitiveLiteralType) ||
                           holder.isECMA4)) {
      LocalQuickFix fix = ValidateTypesUtil.jsInsertCastFix(declaredTypeText, expr);
      if (holder.isTypeScript) {
        // In TypeScript, the cast and the if and ternary type-guard fixes are offered only when
        // either type is directly assignable to the other. Failing that, two primitive types with
        // a non-literal target get a primitive-wrapper fix instead.
        if (declaredJSType.isDirectlyAssignableType(expressionJSType, context) ||
            expressionJSType.isDirectlyAssignableType(declaredJSType, context)
        ) {
          fixes.add(fix);
          fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(expr, declaredJSType,
                                                                        TypeGuardSurroundKind.IfStatement, null, false, true));
          fixes.add(JSFixFactory.getInstance().createInsertTypeGuardFix(expr, declaredJSType,
                                                                        TypeGuardSurroundKind.Ternary, null, false, true));
        }
        else if (declaredJSType instanceof JSPrimitiveType && !(declaredJSType instanceof JSLiteralType) &&
                 expressionJSType instanceof JSPrimitiveType) {
          fixes.add(JSFixFactory.getInstance().jsInsertPrimitiveWrapperFix(declaredTypeText, expr));
        }
        // A union made only of the target type plus null and/or undefined gets a null-check guard.
        // For example, string | null checked against string sets matched and nullOrUndefined but
        // not others, so the fix is added. Any other member suppresses it.
        if (expressionJSType instanceof JSUnionType) {
          final List<JSType> types = ((JSUnionType)expressionJSType).getTypes();
          boolean nullOrUndefined = false;
          boolean matched = false;
          boolean others = false;
          for (JSType type : types) {
            if (type.isEquivalentTo(declaredJSType, null, true)) {
              matched = true;
            }
            else if (type instanceof JSNullType || type instanceof JSUndefinedType) {
              nullOrUndefined = true;
            }
            else {
              others = true;
            }
          }
          if (nullOrUndefined && matched && !others) {
            fixes.add(JSFixFactory.getInstance()
                        .createInsertTypeGuardFix(expr, new JSNullType(expressionJSType.getSource()), TypeGuardSurroundKind.IfStatement,
                                                  null, true,
                                                  TypeScriptTypeGuardFixHelper.canSimplifyNullCheck(Collections.singletonList(declaredJSType))));
          }
        }
      }
      else {
        fixes.add(fix);
      }
    }
    // An object literal checked against a non-primitive TypeScript target always gets one
    // implement-members fix. The variant with the flag set is added only when the target record
    // has an optional property.
    if (holder != null && holder.isTypeScript && expr instanceof JSObjectLiteralExpression &&
        !(declaredJSType instanceof JSPrimitiveType)) {
      final boolean propertyMissed =
        declaredJSType.asRecordType().getProperties().stream().anyMatch(p -> p.isOptional());
      if (propertyMissed) {
        fixes.add(JSFixFactory.getInstance().createImplementMembersFix(expr, true));
      }
      fixes.add(JSFixFactory.getInstance().createImplementMembersFix(expr, false));
    }

    // When the expression is exactly a promise-like generic whose single type argument fits the
    // target, an insert-await fix is offered. For example, Promise<number> checked against number
    // qualifies.
    if (expressionJSType instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType(expressionJSType)) {
      JSType promiseArg = JSTypeUtils.getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)expressionJSType, t -> true, false);
      if (promiseArg != null &&
          declaredJSType.isDirectlyAssignableType(promiseArg, context)) {
        fixes.add(JSFixFactory.getInstance().createInsertAwaitFix(expr, false));
      }
    }

    // The inheritance fix is built from the two type texts and added only when ValidateTypesUtil
    // returns one.
    ContainerUtil.addIfNotNull(fixes, ValidateTypesUtil.tryCreateInheritanceFix(declaredTypeText, expressionType, expr));

    // Whether the dialect has type syntax decides below between changing declared types or
    // signatures and rewriting JSDoc.
    boolean hasTypes = holder != null && holder.hasFeature(JSLanguageFeature.TYPES);

    // A void expression never leads to retyping a variable, so the fixes gathered so far are
    // returned as they are.
    if (elementToChangeTypeOf instanceof JSVariable) {
      if (expressionJSType instanceof JSVoidType) {
        return fixes;
      }

      JSVariable variable = ((JSVariable)elementToChangeTypeOf);
      boolean hasJSDoc = variable.hasJSDoc();
      // For a parameter, a JSDoc comment on its declaring function also counts. With type syntax,
      // an argument inside a call gives a signature change built from the whole argument list. In
      // other places only this parameter is retyped to the expression type.
      if (elementToChangeTypeOf instanceof JSParameter) {
        JSParameter parameter = (JSParameter)elementToChangeTypeOf;
        JSFunction function = parameter.getDeclaringFunction();
        if (function != null) {
          hasJSDoc = hasJSDoc || function.hasJSDoc();
          if (hasTypes) {
            if (expr.getParent() instanceof JSArgumentList) {
              fixes.add(JSFixFactory.getInstance().changeSignatureFix(function, (JSArgumentList)expr.getParent()));
            }
            else {
              fixes.add(changeSignatureForSingleParameterFix(function, parameter.getName(), expressionType));
            }
          }
        }
      }
      else if (hasTypes) {
        fixes.add(ValidateTypesUtil
                    .changeTypeFix(variable, expressionType, "javascript.fix.change.type"));
      }
      // Without type syntax, a strict declared type on a documented variable or parameter is fixed
      // by rewriting its JSDoc type to the expression type.
      if (!hasTypes && declaredJSType.getSource().isStrict() && hasJSDoc) {
        fixes.add(new ChangeJSDocTypeFix(((JSVariable)elementToChangeTypeOf), expressionJSType));
      }
    }
    else if (elementToChangeTypeOf instanceof JSFunction) {
      final JSFunction function = (JSFunction)elementToChangeTypeOf;
      // For a function owner, the new return type comes from TypeFromUsageDetector in the
      // function's context rather than from the raw expression type.
      final JSType typeToUse = TypeFromUsageDetector.getReturnTypeInContext(expressionJSType, null, function);
      if (hasTypes) {
        // A function that takes part in an inheritance hierarchy gets a signature change using the
        // raw expression type text, instead of a local change to its return type.
        if (JSInheritanceUtil.participatesInHierarchy(function)) {
          fixes.add(JSFixFactory.getInstance().changeSignatureFix(function, Collections.emptyMap(), expressionType));
        }
        else {
          fixes.add(ValidateTypesUtil.changeTypeFix(
            function,
            JSTypeChecker.formatTypeForFix(typeToUse, holder),
            "javascript.fix.set.method.return.type"
          ));
        }
      }
      else if (function.hasJSDoc()) {
        fixes.add(new ChangeJSDocTypeFix(function, typeToUse));
      }
    }
    return fixes;
  }

  public boolean checkExpressionIsAssignableToVariable(final JSVariable variable,
                                                       @Nullable final JSExpression expr,
                                                       @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String problemKey) {
    // Variables that do not need type checking are accepted at once. Otherwise the variable is
    // both the source of the target type and the element the fixes may retype, and literal
    // widening is on.
    if (!variable.requiresTypeChecking()) {
      return true;
    }
    return checkExpressionIsAssignableToTypeAndReportError(expr, variable.getJSType(), problemKey, variable, true);
  }

  public void checkTypesInReturnStatement(@NotNull JSElement returnStatementOrShorthandArrowFunctionExpression) {
    // A return outside any function is ignored; the target is the return type evaluated from the
    // function's hierarchy.
    final JSFunction fun = PsiTreeUtil.getParentOfType(returnStatementOrShorthandArrowFunctionExpression, JSFunction.class);
    if (fun == null) return;
    final JSType returnType = JSFunctionImpl.evaluateReturnTypeFromHierarchy(fun);

    if (returnType == null) return;

    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(fun);
    if (dialectOptionHolder != null) {
      // In a dialect without type syntax, a function without a JSDoc comment is not checked. A
      // null dialect skips this test and goes on.
      if (!dialectOptionHolder.hasFeature(JSLanguageFeature.TYPES) && JSDocumentationUtils.findFunctionComment(fun) == null) {
        return;
      }
    }

    JSType actualReturnedType = returnType;
    // In a generator, the declared type is replaced by its iterable component when that component
    // is known, so each value is checked against the element type.
    if (ES6PsiUtil.isGeneratorContext(fun)) {
      final JSType iterableComponentType = JSTypeUtils.getIterableComponentType(actualReturnedType);
      if (iterableComponentType != null) {
        actualReturnedType = iterableComponentType;
      }
    }
    // Async functions get their target from getAsyncFunctionReturnTypeForValidation, after any
    // generator adjustment.
    if (ES6PsiUtil.isAsyncContext(fun)) {
      actualReturnedType = getAsyncFunctionReturnTypeForValidation(fun, actualReturnedType);
    }

    final JSExpression expression;
    // A return without an expression is handled separately; a shorthand arrow body is itself the
    // returned expression.
    if (returnStatementOrShorthandArrowFunctionExpression instanceof JSReturnStatement) {
      final JSReturnStatement returnStatement = (JSReturnStatement)returnStatementOrShorthandArrowFunctionExpression;
      expression = returnStatement.getExpression();
      if (expression == null) {
        checkEmptyReturnStatement(returnStatement, fun, actualReturnedType);
        return;
      }
    }
    else {
      expression = (JSExpression)returnStatementOrShorthandArrowFunctionExpression;
    }

    // For a void result, returning any value whose type is not void is reported, with fixes to
    // remove the expression or to set the function's return type to it. A void or untyped
    // expression falls through to the general check.
    if (actualReturnedType instanceof JSVoidType) {
      JSType exprType = JSResolveUtil.getExpressionJSType(expression);
      if (exprType != null && !(exprType instanceof JSVoidType)) {
        registerProblem(returnStatementOrShorthandArrowFunctionExpression,
                        JSBundle.message("javascript.cannot.return.expression.from.function.with.void.result.type"),
                        ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(returnStatementOrShorthandArrowFunctionExpression),
                        ValidateTypesUtil
                          .removeASTNodeFix(expression,
                                            "javascript.cannot.return.expression.from.function.with.void.result.type.fix"),
                        ValidateTypesUtil.changeTypeFix(fun,
                                                        exprType.getTypeText(JSType.TypeTextFormat.CODE),
                                                        "javascript.fix.set.method.return.type"));
        return;
      }
    }

    // The function is passed as the type owner, so mismatch fixes can change its return type or
    // signature.
    checkExpressionIsAssignableToTypeAndReportError(
      expression, actualReturnedType, "javascript.returned.expression.type.mismatch", fun, true);
  }

  private void checkEmptyReturnStatement(@NotNull JSReturnStatement node,
                                         @NotNull JSFunction function,
                                         @NotNull JSType returnType) {
    // ValidateTypesUtil decides from the function and the adjusted return type whether a bare
    // return is allowed; otherwise the message names the required type.
    if (ValidateTypesUtil.emptyReturnIsAcceptable(function, returnType)) return;
    String message = JSBundle
      .message("javascript.validation.message.return.value.of.type.is.required", returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
    ProblemHighlightType highlightType = ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node);
    registerProblem(node, message, highlightType);
  }

  @NotNull
  protected JSType getAsyncFunctionReturnTypeForValidation(@NotNull JSFunction function, @NotNull JSType declaredType) {
    // After getValuableType, the declared type is paired with its promise component. For example,
    // Promise<string> becomes a composite of Promise<string> and string. A declared type that is
    // not a promise is paired with the any type, with the same strictness as its source.
    declaredType = JSTypeUtils.getValuableType(declaredType);
    final JSType componentType = JSTypeUtils.getPromiseComponentTypeOrNull(declaredType);
    final JSTypeSource typeSource = declaredType.getSource();
    if (componentType != null) return new JSCompositeTypeImpl(typeSource, declaredType, componentType);
    return new JSCompositeTypeImpl(typeSource, declaredType, JSAnyType.get(function, typeSource.isStrict()));
  }

  @NotNull
  public static String formatTypeForFix(@NotNull JSType jsType, @NotNull PsiElement context) {
    // Public variant that works out the dialect from a PSI element and then formats as below.
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    return formatTypeForFix(jsType, holder);
  }

  @NotNull
  private static String formatTypeForFix(@NotNull JSType jsType, @Nullable DialectOptionHolder holder) {
    // ActionScript fixes use the resolved type text; all other dialects, and a null dialect, use
    // the code form of the type.
    if (holder != null && holder.isECMA4) {
      return jsType.getResolvedTypeText();
    }
    return jsType.getTypeText(JSType.TypeTextFormat.CODE);
  }

  /**
   * Does nothing in this class.
   */
  public void checkTypesInForIn(@NotNull JSForInStatement node) {
  }

  @NotNull
  public static String buildAssignableErrorMessage(@NotNull JSExpression expression, @NotNull JSType jsType,
                                                            @NotNull JSType expressionType,
                                                            @Nullable DialectOptionHolder holder,
                                                            @NotNull String problemKey,
                                                            @Nullable ProcessingContext context) {
    Project project = expression.getProject();
    final String message = JSBundle.message(problemKey,
                                            jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                            expressionType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
    // The plain message is returned when there is no dialect, in ActionScript, in TypeScript with
    // the compiler service setting on, or when both types are JavaScript types. All other cases
    // get the detailed chain.
    if (holder==null || holder.isECMA4 ||
        holder.isTypeScript && TypeScriptCompilerSettings.getSettings(project).useService() ||
        jsType.isJavaScript() && expressionType.isJavaScript()
      ) {
      return message;
    }

    // A copy of the context without the comparing cache, or a fresh one, is used so the repeated
    // comparison starts clean. This run records each not-assignable step and gets a new empty
    // cache.
    context = context == null ? new ProcessingContext() : JSTypeBaseImpl.copyProcessingContextWithoutComparingCache(context);
    JSTypeAssignableErrorMessage.startTracking(context);
    context.put(JSTypeComparingContextService.TYPE_COMPARATOR, new JSTypeComparingCache());
    // The types were already found not assignable, so a positive result here means the two
    // comparisons disagree. That case is logged as an error with the file path and both types, and
    // the plain message is returned.
    if (JSResolveUtil.isAssignableJSType(jsType, expressionType, context)) {
      Logger.getInstance(JSTypeChecker.class)
        .error("Comparing returned different value without cache in "
                           + expression.getContainingFile().getVirtualFile().getPath()
               + ": " + jsType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + ", " + expressionType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
      return message;
    }

    // The chain holds the recorded reasons; with one entry or none, nothing is added to the main
    // message.
    final List<JSTypeAssignableErrorMessage> texts = context.get(JSTypeAssignableErrorMessage.NOT_ASSIGNABLE_CHAIN_KEY);
    if (texts != null && texts.size() > 1) {
      final int limit = 3;
      // The chain is reversed, its first entry is dropped, and up to three of the next entries are
      // kept without duplicates. For example, with five entries, 5 > 4 adds a "..." line, and then
      // three reasons follow.
      final Stream<String> distinct = ContainerUtil.reverse(texts).stream().skip(1).limit(limit)
        .map(el -> el.getText())
        .distinct();
      final StringBuilder result = new StringBuilder();
      result.append("<html>");
      result.append(XmlUtil.escape(message));
      // The separator grows by two non-breaking spaces before each reason, so every shown reason
      // is indented one step deeper than the one before; all text is escaped for the HTML message.
      final StringBuilder separator = new StringBuilder("<br>");
      if (texts.size() > limit+1) {
        result.append(separator);
        result.append("...");
      }
      final String spaces = "&nbsp;&nbsp;";
      distinct.forEach(el -> {
        separator.append(spaces);
        result.append(separator);
        result.append(XmlUtil.escape(el));
      });
      result.append("</html>");
      return result.toString();
    }
    return message;
  }

  /**
   * Builds a signature change that maps only this parameter name to the new type text and passes
   * null where the function case passes a return type text.
   */
  private static LocalQuickFix changeSignatureForSingleParameterFix(JSFunction function, final String name, final String type) {
    final Map<String, String> parameters = ContainerUtil.newHashMap(Pair.create(name, type));
    return JSFixFactory.getInstance().changeSignatureFix(function, parameters, null);
  }
}
