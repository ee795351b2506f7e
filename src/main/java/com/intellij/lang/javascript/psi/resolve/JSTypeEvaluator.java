package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Each thread accumulates its own complexity, so concurrent evaluations do not count against
   * each other.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);

  private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard = new ReentrantRecursionGuard<>("js.type.evaluator");
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * The default is 10 and can be overridden by the system property.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");

  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE =
    Key.create("js.contextual.evaluator.expression.type");

  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE =
    e -> {
      JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
      PsiFile targetFile = e.getContainingFile();
      // No evaluation guard is applied here, because getElementType already runs this provider
      // under the recursion guard.
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, e);

      return typeProcessor.getResult();
    };

  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE =
    el -> {
      JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
      // Only expressions are evaluated contextually. Any other element yields whatever the empty
      // processor reports.
      final JSTypeEvaluator typeEvaluator = createEvaluator(el.getContainingFile(), typeProcessor, el, true);
      if (el instanceof JSExpression) {
        typeEvaluator.doEvaluateTypes((JSExpression)el);
      }

      return typeProcessor.getResult();
    };

  private static final String JQUERY_NS = "jQuery";
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  // accepts initializer owners that declare their type explicitly
  private static final Condition<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE = owner -> owner.getTypeElement() != null;

  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor typeProcessor) {
    // Uses the default helper.
    this(context, typeProcessor, JSTypeEvaluationHelper.DEFAULT);
  }

  protected JSTypeEvaluator(@NotNull JSEvaluateContext context,
                            @NotNull JSTypeProcessor typeProcessor,
                            @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = typeProcessor;
    myHelper = helper;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement element, @NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(element);

    // This bypasses the element type cache and evaluates again each time.
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });
    return typeProcessor.getType();
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr,
                                   @NotNull final PsiFile targetFile,
                                   @NotNull final JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        // Expressions go through the evaluator's own evaluateTypes entry. Other elements use the
        // full dispatch below.
        final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      }
      else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }


  private static void doEvaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                         @NotNull final JSTypeProcessor typeProcessor,
                                                         @NotNull final PsiElement element) {
    final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
    if (element instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer(((JSDestructuringContainer)element));
    }
    else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }

  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile,
                                                 @NotNull final JSTypeProcessor typeProcessor,
                                                 @NotNull final PsiElement element,
                                                 boolean contextualOverrideEvaluation) {
    // The target file's dialect is used when it is a JS dialect. Otherwise the handlers are chosen
    // from the element.
    Language fileLanguage = DialectDetector.languageOfElement(targetFile);
    final JSTypeEvaluator typeEvaluator =
      (fileLanguage instanceof JSLanguageDialect ?
       JSDialectSpecificHandlersFactory.forLanguage(fileLanguage) :
       JSDialectSpecificHandlersFactory.forElement(element))
        .newTypeEvaluator(new JSEvaluateContext(targetFile, contextualOverrideEvaluation), typeProcessor);
    return typeEvaluator;
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual) {
    final Key<SoftlyCachedValue<JSTypeEvaluationResult>> key;
    final Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    }
    else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }

    // The key includes the contextual flag and the provider class, so contextual and plain
    // evaluation of the same element are tracked as separate recursion entries.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());
    // A cached value that is no longer up to date reads as null and is recomputed below.
    final SoftlyCachedValue<JSTypeEvaluationResult> prevCachedValue = element.getUserData(key);
    if (prevCachedValue != null) {
      JSTypeEvaluationResult prevValue = prevCachedValue.getUpToDateOrNull();
      if (prevValue != null) {
        return prevValue;
      }
    }

    Consumer<JSTypeEvaluationResult> cacheNewValue =
      (JSTypeEvaluationResult v) -> {
        final SoftlyCachedValue<JSTypeEvaluationResult> newCache =
          new SoftlyCachedValue<>(v, PsiModificationTracker.SERVICE.getInstance(element.getProject()));
        element.putUserData(key, newCache);
      };

    return ourRecursionGuard.computeAndCache(node, cacheNewValue, p -> provider.apply(p.myElement));
  }

  @Nullable
  public static JSTypeEvaluationResult getContextualType(@NotNull JSExpression element) {
    return getElementType(element, true);
  }

  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // These are read before the contexts are combined, so the guard below uses the outer context's
    // expression and source.
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      if (element.getNamespace() != null) {
        applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          myHelper.applyContextAndProcess(guardedType, myContext, source, myTypeProcessor);
        }
        else {
          // With no namespace and no guarded type, the element must carry a source to be reported.
          assert source != null;
          if (element.isForUnknownElement()) {
            myTypeProcessor.setUnknownElement(source);
          } else {
            applyContextAndProcessResolvedElement(source);
          }
        }
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    // Unless skipGuard is set, the type first passes the context guard. A null result drops the
    // type entirely.
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    // A non-strict type marks only this add, and anything it triggers, as guessed. The previous
    // flag is restored afterwards.
    final boolean wasGuessed = myContext.isTypeGuessed();
    if (!type.isSourceStrict()) {
      myContext.setTypeIsGuessed(true);
    }
    doAddType(type, source);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  protected void doAddType(@NotNull final JSType type,
                           @Nullable final PsiElement source) {
    // Decorations are removed so that wrapped evaluable types are recognised. The decorated type
    // is still what gets processed at the end.
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    // With a processed reference, "this" is replaced rather than processed. Unqualified, it
    // becomes an unnamed static namespace. Qualified, the qualifier is evaluated instead.
    if (unwrappedType instanceof JSThisType) {
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      if (processedExpression != null) {
        final JSExpression qualifier = processedExpression.getQualifier();
        if (qualifier == null) {
          addType(JSNamedTypeFactory.createNamespace(null, unwrappedType.getSource(), JSTypeContext.STATIC, false, false), source);
        }
        else {
          evaluateTypes(qualifier);
        }
        return;
      }
    }

    // Only modules resolving to a JSFile are evaluated, each under the evaluation guard. The type
    // itself is still processed afterwards.
    final Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }

    myHelper.applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  /**
   * Returns true when the type was fully handled here and doAddType must stop.
   */
  private boolean addEvaluableOnlyType(@NotNull final JSType type, @Nullable final PsiElement source) {
    if(type instanceof JSRequireCallExpressionType) {
      final String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      final PsiFile scope = ((JSRequireCallExpressionType)type).getScope();

      if (scope != null) {
        final Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);
        // If the module resolves to nothing, control falls through to the final evaluable-only
        // check.
        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            evaluateWithComplexityCheck(element, () -> {
              addTypeFromExternalModuleReferenceResolveResult(element);
              return null;
            });
          }
          return true;
        }
      }
    } else if (type instanceof JSApplyNewType) {
      final JSType baseType = ((JSApplyNewType)type).getBaseType();

      // The apply-new type is itself the call item that supplies the instance context for its base
      // type.
      myContext.processWithJSElementToApply(new JSApplyInstanceContextElement((JSCallItem)type),
                                            () -> addType(baseType, source));
      return true;
    } else if (type instanceof JSApplyCallType) {
      // Complexity from the whole return-type computation is accumulated in the thread's tracker.
      getComplexityTracker().runTaskWithAccumulatingComplexity(() -> {
        JSType baseType = ((JSApplyCallType)type).getBaseType();
        // An evaluable-only base is substituted before its return type is taken.
        baseType = baseType instanceof JSEvaluableOnlyType ? baseType.substitute() : baseType;
        addReturnType(baseType, (JSApplyCallType)type, source);
        return true;
      });
      return true;
    } else if (type instanceof JSReferenceType) {
      final PsiElement sourceElement = type.getSource().getSourceElement();
      if(sourceElement != null) {

        Collection<PsiElement> declarations = ((JSReferenceType)type).getDeclarations();
        // More than one declaration marks the source element as unknown. Past
        // MAX_RESULTS_COUNT_TO_KEEP, nothing else is added, so only the unknown mark remains.
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        boolean addedFromResolveResult = false;
        for (PsiElement resolvedElement : declarations) {
          boolean addedFromCurrentElement = false;
          if (resolvedElement instanceof JSNamedElement || resolvedElement instanceof ES6ImportExportSpecifier) {
            // A declaration counts as added only when the complexity check returns false.
            // Otherwise the provided-namespace fallback below is tried for it.
            addedFromCurrentElement = !evaluateWithComplexityCheck(sourceElement, () -> {
              if (resolvedElement instanceof JSNamedElement) {
                addTypeFromResolveResult(resolvedElement);
              }
              else {
                ResolveResult[] specifierResults = ObjectUtils
                  .notNull(ResolveResultSink.resolveImportExportSpecifiers(resolvedElement), ResolveResult.EMPTY_ARRAY);
                for (ResolveResult specifierResult : specifierResults) {
                  PsiElement element = specifierResult.getElement();
                  if (element != null) {
                    addTypeFromResolveResult(element);
                  }
                }
              }
              return null;
            });
          }
          // This fallback runs only when the element was not already added above.
          if (!addedFromCurrentElement && resolvedElement instanceof JSElementBase) {
            final JSNamespace namespace =
              JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolvedElement, false);
            if (namespace != null) {
              addedFromCurrentElement = true;
              addNamespace(namespace, sourceElement);
            }
          }
          addedFromResolveResult |= addedFromCurrentElement;
        }

        // When no declaration contributed, a static namespace is built from the referenced name.
        // For example, a reference to Foo still yields the namespace Foo, so the reference never
        // produces nothing.
        if (!addedFromResolveResult) {
          final JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)type).getReferencedName(), null);
          final JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }
        return true;
      }
    } else if (type instanceof JSQualifiedReferenceType) {
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;
      // The property name is applied while the qualifier type is evaluated. For a.b, a is
      // evaluated with b applied.
      myContext.processWithJSElementToApply(new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
                                            () -> addType(qualifiedReferenceType.getQualifierType(), source));
      return true;
    } else if (type instanceof JSApplyIndexedAccessType) {
      myContext.processWithJSElementToApply(new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)type).getArgumentType()),
                                            () -> addType(((JSApplyIndexedAccessType)type).getQualifierType(), source));
      return true;
    } else if (type instanceof JSReturnedExpressionType) {
      final JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();
      // A returned-expression type with no associated expression adds nothing.
      if (expression != null) {
        evaluateTypes(expression);
      }
    } else if (type instanceof JSUnionOrIntersectionType &&
               ((JSUnionOrIntersectionType)type).getTypes().stream()
                 .map(JSTypeUtils::unwrapDecorations)
                 .anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source);
      }
      return true;
    } else if (type instanceof JSFunctionReturnWrapperType || type instanceof JSModuleTypeImpl) {
      // Wrapper and module types are substituted and then re-dispatched.
      doAddType(type.substitute(), source);
      return true;
    }

    // Any evaluable-only type not handled above is still reported as consumed, so the caller drops
    // it instead of processing it as a plain type. This includes a require with no scope or no
    // resolved module, a reference with no source element, and a returned-expression type.
    return type instanceof JSEvaluableOnlyType;
  }
}
