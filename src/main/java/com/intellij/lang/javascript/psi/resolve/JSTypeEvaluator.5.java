package com.intellij.lang.javascript.psi.resolve;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Passed to addType in place of a real source element when the type does not come from a
   * specific PSI element.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  @NotNull protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessor myTypeProcessor;
  @NotNull protected final JSTypeEvaluationHelper myHelper;

  // owners with an explicit type annotation
  private static final Condition<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * Saves the guessed flag and the apply-stack size so that both are restored at the end,
   * whichever branch adds the type.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    JSType variableType = jsVariable.getJSType();
    final boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    // A destructuring type is dropped so the type is taken from the destructuring parent below.
    // The namespace step at the end is also skipped for it.
    if (isDestructuringType) {
      variableType = null;
    }

    if (variableType == null && jsVariable instanceof JSParameter && isAstAccessAllowed(jsVariable)) {
      // Returning here needs no restore, because neither the apply stack nor the guessed flag has
      // been changed yet.
      if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

      variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable,
                                                             myContext,
                                                             getContextualExpectedTypeKind());
    }

    // A rest parameter is seen as an array of its element type, e.g. a declared T becomes T[].
    // With no type known, the element type stays null. A rest type is unwrapped to its iterable
    // type instead.
    if (jsVariable instanceof JSParameter && ((JSParameter)jsVariable).isRest()) {
      if (!(variableType instanceof JSRestTypeImpl)) {
        final JSTypeSource typeSource = variableType != null
                                        ? variableType.getSource()
                                        : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
        variableType = new JSArrayTypeImpl(variableType, typeSource);
      }
      else {
        variableType = ((JSRestTypeImpl)variableType).getIterableType();
      }
    }

    variableType = substituteThisType(variableType, jsVariable);

    if (variableType instanceof JSResolvableType) {
      final JSResolvableType resolvableType = (JSResolvableType)variableType;
      final JSResolvedTypeInfo resolvedType = resolvableType.resolveType();
      if (resolvedType.isEnum()) {
        variableType = modifyTypeForEnumType(resolvableType, jsVariable);
      }
    }

    boolean useVariableType = useVariableType(variableType);

    // for js dialect variables evaluate type from reference in initializer
    // for detect expressions like var a = A where A - class
    if (useVariableType &&
        variableType.isJavaScript() &&
        variableType instanceof JSCodeBasedType &&
        !(variableType instanceof JSRequireCallExpressionType) &&
        isFromCurrentFile(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {
      final JSFunctionExpression functionExpression =
        jsVariable instanceof JSVariable ? ObjectUtils
          .tryCast(JSPsiImplUtils.getRightmostInitializer(jsVariable), JSFunctionExpression.class) : null;
      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isAstAccessAllowed(jsVariable)) {
        final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        // May push apply elements for the destructuring path. They are popped by
        // restoreEvaluationContextApplingElementsSize before returning.
        JSInitializerOwner initializerOwner = pushDestructuringContext(jsVariable);
        final JSExpression initializer = initializerOwner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(),
                                                                                                  () -> initializerOwner.getInitializer()) : null;
        // In TypeScript an annotated destructuring parent wins over the initializer. The result
        // counts as guessed unless the variable itself had a destructuring type.
        if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
        }
        else if (initializer != null) {
          // A non-const JS variable that is reassigned locally may hold other values, so its
          // initializer type is only a guess.
          if (jsVariable instanceof JSVariable &&
              !isTypeScript &&
              !jsVariable.isConst() &&
              JSTreeUtil.hasLocalReassignments((TreeElement)jsVariable.getNode(), ((JSVariable)jsVariable).hasBlockScope())) {
            myContext.setTypeIsGuessed(true);
          }
          addTypeFromInitializer(initializer);
        }
        else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
          JSForInStatement jsForInStatement = (JSForInStatement)JSResolveUtil.findParent(jsVariable);
          variableType = addLoopVariable(expression, jsVariable, jsForInStatement);
        }
        else if (expression != null && variableType == null) {
          variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
          if (variableType != null) {
            myContext.setTypeIsGuessed(JSTypeUtils.isStrictType(variableType));
            doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
          }
          else {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }
      else {
        // Without AST access the initializer comes from the stub, and evaluation keeps AST access
        // forbidden.
        final JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          //TODO: add typeIsGuessed
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
        }
      }
    }
    // A namespace is added unless a strict declared type was used. Destructuring variables never
    // get one.
    if (!isDestructuringType && (!useVariableType || !JSTypeUtils.isStrictType(variableType))) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }
    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializerOwner = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      // A scratch context is used so that elements pushed while searching for an annotated parent
      // reach myContext only when such a parent is found.
      final JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      final JSInitializerOwner parent =
        JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.value(parent)) {
        initializerOwner = parent;
        // Iterating descending replays the elements oldest first, so pushing them keeps their
        // original stacking order.
        Iterator<JSApplyContextElement> it = context.getJSElementsToApply().descendingIterator();
        while (it.hasNext()) {
          myContext.pushJSElementToApply(it.next());
        }
      }
    }
    // Falls back to the nearest destructuring parent with its own initializer, searched on
    // myContext directly. Any elements it pushes are popped by the caller's restore.
    if (initializerOwner == null) {
      initializerOwner = JSDestructuringUtil
        .findDestructuringParent(jsVariable, myContext, ((JSInitializerOwner elem) -> elem.hasOwnInitializer()));
    }
    return initializerOwner;
  }

  /**
   * True only when the variable sits inside the declaration part of a for-in/for-of statement, not
   * in its body. The ancestor check is strict.
   */
  private static boolean isForStatementDeclaration(@NotNull JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getDeclarationStatement(), jsVariable, true);
  }

  /**
   * Pops back to the saved size. Nothing happens if the stack is already at or below it.
   */
  protected void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while (myContext.getJSElementsToApply().size() > sizeBefore) {
      myContext.popJSElementToApply();
    }
  }

  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType resolvableType, @NotNull JSFieldVariable jsVariable) {
    return resolvableType;
  }

  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                            @Nullable final JSReferenceExpression expression,
                                            @Nullable final JSType preprocessedType,
                                            @Nullable PsiElement resolvedVariable) {

    return JSDialectSpecificHandlersFactory.forElement(namedElement).getTypeEvaluationHelper().getTypeFromTypeGuard(
      namedElement,
      expression,
      preprocessedType,
      resolvedVariable
    );
  }

  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;
    // With pending apply elements, the initializer is evaluated in that call context instead of
    // being mapped to a fixed type.
    boolean inCall = !myContext.isJSElementsToApplyEmpty();
    if (DialectDetector.isTypeScript(initializer)) {
      final JSType expressionTypeInContext = getExpressionTypeInContext(initializer);
      if (expressionTypeInContext != null) {
        addType(expressionTypeInContext, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    } else if (DialectDetector.isJavaScript(initializer) && initializer instanceof JSObjectLiteralExpression &&
               ((JSObjectLiteralExpression)initializer).isEmpty()){
      //do nothing
    }
    else {
      evaluateTypes(initializer);
    }
  }

  /**
   * Both an annotated type and an initializer of the destructuring parent may add types. A
   * parameter parent also adds its import-call result or its contextual parameter type.
   */
  private void evaluateDestructuringContainer(@NotNull final JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner initializerOwner =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext, elem -> WITH_TYPE_DECLARATION_PREDICATE.value(elem) || elem.hasOwnInitializer());
    if (initializerOwner == null) return;
    if (WITH_TYPE_DECLARATION_PREDICATE.value(initializerOwner)) {
      addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
    }
    if (initializerOwner.hasOwnInitializer()) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      // The initializer type counts as guessed unless the owner's declared type is itself a
      // destructuring type.
      if (!(initializerOwner instanceof JSTypeDeclarationOwner &&
            ((JSTypeDeclarationOwner)initializerOwner).getJSType() instanceof JSDestructuringTypeImpl)) {
        myContext.setTypeIsGuessed(true);
      }
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(), () -> initializerOwner.getInitializer()));
      myContext.setTypeIsGuessed(wasGuessed);
    }
    if (initializerOwner instanceof JSParameterListElement) {
      ES6ImportCall importCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)initializerOwner);
      if (importCall != null) {
        addTypeFromImportCall(importCall);
      }
      else {
        addType(JSContextTypeEvaluator
                  .getParameterType((JSParameterListElement)initializerOwner, myContext, JSExpectedTypeKind.EXPECTED), initializerOwner);
      }
    }
  }

  protected JSType substituteThisType(@Nullable JSType variableType, @NotNull JSFieldVariable jsVariable) {
    return variableType;
  }

  /**
   * @return true if parameter is amd module reference processed
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    // Without AST access nothing is processed and false is returned, so the caller falls back to
    // the contextual parameter type.
    if (!myContext.isAstAccessAllowed()) return result;
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      final PsiReference[] references = amdModuleReference.getReferences();
      final Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : modules) {
        // Every module is processed. The result is true if any of them added a type.
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  /**
   * A file resolves to its default AMD module function, or else to an external module result. A
   * function expression also adds a static named type from the unified module name. Either case
   * returns true.
   */
  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression amdModuleReference, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;
    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression) resolve;
      JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference),
                                                           JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    if (moduleInitializer != null) {
      JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module function is evaluated as if called, with its call element applied only for this
      // evaluation. Its exports namespace is added as well.
      myContext.processWithJSElementToApply(
        JSApplyCallElement.fromContextStubSafe(moduleInitializer),
        () -> addTypeFromResolveResult(finalModuleInitializer)
      );
      JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.create("exports", null),
        JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    // Falls back to the target file when no expression is being processed. The result is false
    // when both are null.
    if (context == null) context = myContext.targetFile;
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  protected void evaluateTypes(@Nullable JSExpression expression) {
    if (expression == null) return;
    // When the AST is forbidden but a stub exists, only stub-safe evaluation runs. It covers
    // functions, calls, class expressions and object literals, and other expressions add nothing.
    if (!isAstAccessAllowed(expression) &&
        expression instanceof StubBasedPsiElementBase &&
        ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
      return;
    }
    // The precomputed result ignores call context, so it is used only when no apply elements are
    // pending.
    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(expression);
      if (result != null) {
        List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
      return;
    }
    processItem(expression, () -> {
      doEvaluateTypes(expression);
      return null;
    });
  }

  private void doEvaluateTypesStubSafely(JSExpression expression) {
    if (expression instanceof JSFunction) {
      processFunction((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)expression);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  public void addTypeFromClassExpression(JSClassExpression<?> classExpression) {
  }

  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    // Precondition: the top of the apply stack must be an instance context element.
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
    return true;
  }

}
