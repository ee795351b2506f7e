package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * The cap on modules evaluated for one require call comes from a system property, with a default
   * of 10.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  private void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier) {
    // With an explicit this parameter the class is ignored and the type comes from the execution
    // scope.
    JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(rawqualifier) ? null : JSResolveUtil.getClassOfContext(rawqualifier, true);

    if (jsClass != null) {
      JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    } else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull final JSClass jsClass, @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();
    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      // A class with no qualified name adds no type.
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance,
                                               @NotNull JSClass jsClass,
                                               @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier,
                                                      PsiElement thisScope) {
    // A context type from the scope's documentation wins over the resolved context, and it is
    // added without a source element.
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    }
    else {
      JSType thisType = JSContextResolver.resolveContext(thisQualifier);

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else {
        // For a function expression passed as an argument, the this type is taken from the
        // expected function type at that argument.
        if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
          JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope, getContextualExpectedTypeKind());
          funcType = JSTypeUtils.getValuableType(funcType);
          if (funcType instanceof JSFunctionTypeImpl) {
            thisType = ((JSFunctionTypeImpl)funcType).getThisType();
            if (thisType != null) {
              addType(thisType, thisQualifier);
            }
          }
        }

        // Only when every source has failed is this marked unknown.
        if (thisType == null) {
          myTypeProcessor.setUnknownElement(thisQualifier);
        }
      }
    }
  }

  private void resolveAsBinaryOperationExpression(final JSExpression rawqualifier, final JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        // A right operand that is a variable typed Class gives no static class, so the result is
        // any. Otherwise the operand's text is parsed as a type.
        isClassCast = type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE));
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(rawqualifier, false), rawqualifier);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      // Only the first super class is used, and nothing is added if the class has none or its name
      // is null.
      JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        JSClass aClass = classes[0];
        String name = aClass.getQualifiedName();
        if (name != null) {
          addType(
            JSNamedTypeFactory.createType(
              name,
              JSTypeSourceFactory.createTypeSource(aClass, false),
              JSContext.UNKNOWN
            ),
            aClass
          );
        }
      }
    }
  }

  /**
   * Null is returned only for a missing part. A part with no evaluable type becomes any.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }

  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier,
                                               @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);

    // Providers are lazy, so each element type is computed only when getCommonType asks for it.
    List<JSTypeUtils.TypeProvider> providers = expressions
                                    .map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, holder, null)))
                                    .collect(Collectors.toList());

    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);

    return new JSArrayTypeImpl(
      commonType,
      JSTypeSourceFactory.createTypeSource(rawQualifier, true)
    );
  }

  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      // A spread with no known type still yields a spread, wrapping any.
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    return type;
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression rawqualifier, @Nullable final JSExpression expression,
                                                    @Nullable DialectOptionHolder holder, @Nullable final AtomicInteger typesToEvaluateLimit) {
    // A spread contributes its operand's type, and a null element gets the named type null.
    JSType exprType =
      expression instanceof JSSpreadExpression ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                                               : (expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier));

    // A null limit means no cap. Otherwise each lazy evaluation uses one unit, so a limit of 2
    // allows two and the third call decrements to -1 and leaves the type null.
    if (exprType == null &&
        (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }

    return widenExpressionTypeByContextualType(expression, exprType);
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  @Nullable
  protected final JSType widenExpressionTypeByContextualType(final JSExpression expression, final JSType exprType) {
    // With no expression, the type is returned without widening.
    if (expression == null) return exprType;

    return widenExpressionTypeByContextualType(exprType, expression);
  }

  @Nullable
  protected JSType widenExpressionTypeByContextualType(@Nullable final JSType exprType, @NotNull PsiElement owner) {
    // Literal types are widened before enum literals are expanded. The owner is not used by this
    // implementation.
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    return JSNamedTypeFactory.createType("null",
                                         JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                         JSContext.INSTANCE);
  }

  protected void addTypeFromLocalName(final PsiNamedElement resolveResult) {
    String name = resolveResult.getName();

    // Only JavaScript elements with a name become a static namespace.
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.create(name, null),
        JSContext.STATIC,
        resolveResult,
        false,
        true,
        true
      );

      addNamespace(ns, resolveResult);
    }
  }

  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    // Evaluating the callee under an instance context makes new yield an instance type.
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> evaluateTypes(methodExpr));
  }

  /**
   * The place argument is ignored, and this simply delegates.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2019.3")
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateCallExpressionTypes(callExpression);
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access only the stub-safe method expression is read. The create, apply/call,
    // reduce, require and goog.require handling below is skipped, and a new expression is still
    // applied as an instance.
    if (!isAstAccessAllowed(callExpression)) {
      JSExpression methodExpression = callExpression.getStubSafeMethodExpression();

      if (methodExpression != null) {
        JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression ? new JSApplyInstanceContextElement(callExpression)
                                                                                              : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);

        getEvaluationContext().processWithJSElementToApply(applyContextElement, () -> evaluateTypes(methodExpression));
      }

      return;
    }

    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferenceName();
      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      final boolean isTypeScript = dialect != null && dialect.isTypeScript;

      // create is tried only in JavaScript. If it is not handled, the call falls to the generic
      // evaluation below, and the require and goog.require checks are not tried for it.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);

        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // apply/call and reduce only swap the expression that is evaluated. They still go through
        // the generic evaluation at the end.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      } else if (!isTypeScript &&
                 ("reduce".equals(referencedName) ||
                  "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) {
        return;
      }
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression);
    // This copy is effectively final so the lambda can capture the rewritten expression.
    JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression));
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // For TypeScript files, types from goog.require are marked as guessed for this call only. The
    // prior flag is restored before returning.
    final boolean typeGuessed = myContext.isTypeGuessed();
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }
    boolean resolvedToModule = false;
    final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      for (ResolveResult result : reference.multiResolve(false)) {
        final PsiElement element = result.getElement();
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          final PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);
            final Collection<JSPsiElementBase> exportsList =
              JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            // The exports type is used only when exactly one exports element exists in the module
            // file.
            if (exportsList.size() == 1) {
              final JSPsiElementBase exportElement = exportsList.iterator().next();
              JSTypeEvaluator.processWithEvaluationGuard(exportElement, () -> {
                addTypeFromResolveResult(exportElement);
                return null;
              });
            }
          }
        }
      }
      // If no result was a gcl implicit element in a JS file, the required name becomes a static
      // namespace instead.
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.setTypeIsGuessed(typeGuessed);
  }

  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    // Past the cap the call is marked unknown but false is returned, so the caller still tries the
    // goog.require check and then the generic evaluation.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    } else if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          // The non-short-circuit |= visits every module, and the result is true if any module
          // added a type.
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      // Under TypeScript the types of required modules are marked as guessed. The previous flag is
      // restored after the loop.
      myContext.processExpression(invoked, getComplexityTracker(), () -> {
        final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
        if (isTypeScript) myContext.setTypeIsGuessed(true);

        for (PsiElement module : modules) {
          addModuleFromRequire(module);
        }

        if (isTypeScript) myContext.setTypeIsGuessed(oldIsTypeGuessed);

        return true;
      });
      // True is returned whatever the processed block yields, so the caller stops after the
      // modules are added.
      return true;
    }

    return false;
  }

  /**
   * For a reduce on an array literal, the first element stands in for the call, so [a,
   * b].reduce(f) takes the type of a. An empty literal or another qualifier keeps the method
   * expression.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();

    if (qualifier instanceof JSArrayLiteralExpression) {
      final Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();

      if (first.isPresent()) return first.get();
    }

    return methodExpression;
  }
}
