/*
 * Computes the possible types of JavaScript, TypeScript and ActionScript expressions and resolved
 * elements, and hands each type, namespace or resolved element to a JSTypeProcessor. Static entry
 * points build a dialect-specific evaluator through JSDialectSpecificHandlersFactory, and
 * getElementType caches whole results on the element until the PSI modification count changes.
 * Evaluation dispatches on the expression kind, resolves references and recurses into
 * initializers, functions, modules and properties. Along the way a JSEvaluateContext keeps a stack
 * of pending apply elements (call, new, property, indexed access, destructuring, promise unwrap)
 * that later types are applied to. A static recursion guard keyed by element, contextual flag and
 * callback class stops cycles, and a per-thread complexity tracker bounds module and reference
 * work.
 */
package com.intellij.lang.javascript.psi.resolve;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  /**
   * Identity marker passed as the source of a type to signal that the type came from an explicit
   * declaration rather than from a PSI source; it is compared by reference inside the helper and
   * processor, not resolved.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * One tracker per thread, so the complexity budget consumed by nested module and reference
   * evaluation is counted per evaluating thread and never shared between threads.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);

  /**
   * Shared by every evaluator instance: processItem, processWithEvaluationGuard and getElementType
   * all build a JSEvaluationKey and pass it here, so re-entering the same element with the same
   * callback class is cut off instead of recursing forever.
   */
  private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard = new ReentrantRecursionGuard<>("js.type.evaluator");
  /**
   * shouldSkipProcessing compares with >=, so a reference with exactly 20 resolve results is
   * already skipped unless the results come from TypeScript declaration merging.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Upper bound for the number of modules a single require call may resolve to; read from a system
   * property with 10 as the default, and exceeding it makes processRequireMethodCall log a warning
   * and mark the call unknown.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  /**
   * Separate cache keys keep the plain and the contextual results apart on the same element, since
   * the two evaluations can give different types.
   */
  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");

  private static final Key<SoftlyCachedValue<JSTypeEvaluationResult>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE =
    Key.create("js.contextual.evaluator.expression.type");

  /**
   * Cache filler for plain types: it calls doEvaluateExpressionOrElementTypes directly, because
   * getElementType already wraps it in the recursion guard, and it accepts any element, including
   * destructuring containers and resolved declarations.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE =
    e -> {
      JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
      PsiFile targetFile = e.getContainingFile();
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, e);

      return typeProcessor.getResult();
    };

  /**
   * Cache filler for contextual types: only JSExpression elements are evaluated, so for any other
   * element the processor returns whatever result it holds without being fed.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE =
    el -> {
      JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
      final JSTypeEvaluator typeEvaluator = createEvaluator(el.getContainingFile(), typeProcessor, el, true);
      if (el instanceof JSExpression) {
        typeEvaluator.doEvaluateTypes((JSExpression)el);
      }

      return typeProcessor.getResult();
    };

  private static final String JQUERY_NS = "jQuery";
  /**
   * Shared, mutable state of one evaluation: the apply-element stack, the guessed flag, the
   * current source and the processed reference all live here and are saved and restored by the
   * methods below.
   */
  @NotNull protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessor myTypeProcessor;
  /**
   * Supplies the dialect-dependent steps: type guards, generic evaluation and the final
   * apply-context-and-process of a type.
   */
  @NotNull protected final JSTypeEvaluationHelper myHelper;

  // owners with an explicit type annotation
  private static final Condition<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * Delegates to the three-argument constructor with JSTypeEvaluationHelper.DEFAULT as helper.
   */
  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor typeProcessor) {
    this(context, typeProcessor, JSTypeEvaluationHelper.DEFAULT);
  }

  /**
   * Instances are created through createEvaluator, which asks the dialect factory for the
   * evaluator, so subclasses can override the protected hooks below.
   */
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context,
                            @NotNull JSTypeProcessor typeProcessor,
                            @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = typeProcessor;
    myHelper = helper;
  }

  /**
   * Evaluates expr outside the cache: it goes straight to doEvaluateTypes, skipping the cached
   * lookup that evaluateTypes does for the top expression, and collects the types in a
   * JSSimpleTypeProcessor built for element; returns null when nothing was added or the guard
   * blocked a re-entry.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement element, @NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(element);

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

  /**
   * Unlike the private variant, an expression goes through the instance evaluateTypes, which may
   * reuse a cached result when the apply stack is empty; other elements are dispatched by
   * doEvaluateExpressionOrElementTypes. The whole call runs under the recursion guard keyed by
   * element.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      }
      else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }


  /**
   * Chooses the entry by element kind: expressions are evaluated by kind, destructuring containers
   * through their initializer owner, and anything else is treated as a resolved declaration.
   */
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

  /**
   * The dialect is taken from the target file when its language is a JS dialect, otherwise from
   * the element itself; the new context is bound to targetFile and carries the contextual flag.
   */
  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile,
                                                 @NotNull final JSTypeProcessor typeProcessor,
                                                 @NotNull final PsiElement element,
                                                 boolean contextualOverrideEvaluation) {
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

  /**
   * Cached entry: a fresh cached value is returned directly; otherwise computeAndCache runs the
   * provider under the recursion guard and stores the new result with a soft reference that
   * expires when the project's PSI modification tracker advances.
   */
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

    // The provider's class is part of the key, so plain and contextual evaluation of the same
    // element never block each other in the guard.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());
    final SoftlyCachedValue<JSTypeEvaluationResult> prevCachedValue = element.getUserData(key);
    if (prevCachedValue != null) {
      JSTypeEvaluationResult prevValue = prevCachedValue.getUpToDateOrNull();
      if (prevValue != null) {
        return prevValue;
      }
    }

    // Called by the guard with the computed value; the stored value is tied to the project-wide
    // modification tracker, so any PSI change makes getUpToDateOrNull return null and forces
    // recomputation.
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

  /**
   * Replays one element of a cached result inside the context it was computed in. Each element
   * carries either a namespace, a type, an unknown marker or a resolved source, and exactly one of
   * these paths is taken.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // Captured before withCombinedContext so the type guard sees the reference and source of the
    // outer evaluation, not those of the combined context.
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      if (element.getNamespace() != null) {
        applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        // The guard may narrow or drop the cached type; a null result sends the element down the
        // source-based paths below.
        final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          myHelper.applyContextAndProcess(guardedType, myContext, source, myTypeProcessor);
        }
        else {
          // Without a type or namespace a cached element must carry a source, since both remaining
          // branches need it.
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

  /**
   * Passing skipGuard=true adds the type as is; otherwise a null guarded type drops it silently. A
   * type whose source is not strict marks the result as guessed only for the duration of
   * doAddType, and the previous flag is restored afterwards, so the guess never leaks to sibling
   * types.
   */
  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    final boolean wasGuessed = myContext.isTypeGuessed();
    if (!type.isSourceStrict()) {
      myContext.setTypeIsGuessed(true);
    }
    doAddType(type, source);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Decorations are removed before checking for evaluable-only and this types, but the original,
   * decorated type is what finally reaches the processor.
   */
  protected void doAddType(@NotNull final JSType type,
                           @Nullable final PsiElement source) {
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    // A this type met while evaluating a reference is replaced: an unqualified reference gives a
    // static namespace with no qualified name, and a qualified one evaluates the qualifier
    // instead; the type itself is not added in either case.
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

    // Modules named in the type's JSDoc are evaluated as external module results under the
    // recursion guard; only JS files among them are used.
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
   * Expands types that only make sense when evaluated (require calls, new and call applications,
   * reference and property chains, indexed access, returned expressions, unions containing such
   * types, function-return and module wrappers) and returns true when the caller must not also
   * process the type itself.
   */
  private boolean addEvaluableOnlyType(@NotNull final JSType type, @Nullable final PsiElement source) {
    if(type instanceof JSRequireCallExpressionType) {
      final String referencedModule = ((JSRequireCallExpressionType)type).getReferencedModule();
      final PsiFile scope = ((JSRequireCallExpressionType)type).getScope();

      // Without a scope or without resolved modules this branch falls through to the final check,
      // so an unresolved require type is reported as handled only if it is evaluable-only.
      if (scope != null) {
        final Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);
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
      // new X(): the base type is evaluated with an instance element on the stack, so a
      // constructor or class resolved from it yields its instance type.
      final JSType baseType = ((JSApplyNewType)type).getBaseType();

      myContext.processWithJSElementToApply(new JSApplyInstanceContextElement((JSCallItem)type),
                                            () -> addType(baseType, source));
      return true;
    } else if (type instanceof JSApplyCallType) {
      // The work counts against the thread's complexity budget; an evaluable-only base type is
      // substituted first so getReturnType receives a concrete function type.
      getComplexityTracker().runTaskWithAccumulatingComplexity(() -> {
        JSType baseType = ((JSApplyCallType)type).getBaseType();
        baseType = baseType instanceof JSEvaluableOnlyType ? baseType.substitute() : baseType;
        addReturnType(baseType, (JSApplyCallType)type, source);
        return true;
      });
      return true;
    } else if (type instanceof JSReferenceType) {
      // A reference type without a source element is not expanded here and ends at the final
      // evaluable-only check.
      final PsiElement sourceElement = type.getSource().getSourceElement();
      if(sourceElement != null) {

        Collection<PsiElement> declarations = ((JSReferenceType)type).getDeclarations();
        // More than one declaration makes the result uncertain, so the source is marked unknown;
        // above MAX_RESULTS_COUNT_TO_KEEP the declarations are not evaluated at all.
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        boolean addedFromResolveResult = false;
        for (PsiElement resolvedElement : declarations) {
          boolean addedFromCurrentElement = false;
          // Named declarations are evaluated directly; import/export specifiers are resolved to
          // their targets first. The result of the complexity-checked task is negated, and when
          // the negation is false a JSElementBase declaration is also tried through its provided
          // namespace.
          if (resolvedElement instanceof JSNamedElement || resolvedElement instanceof ES6ImportExportSpecifier) {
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

        // When no declaration contributed, a static namespace named after the referenced name is
        // added, so later property lookups still have a qualified name to work with.
        if (!addedFromResolveResult) {
          final JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)type).getReferencedName(), null);
          final JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }
        return true;
      }
    } else if (type instanceof JSQualifiedReferenceType) {
      // a.b as a type: the qualifier type is evaluated with a property element for b on top of the
      // stack, which the processor later applies.
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;
      myContext.processWithJSElementToApply(new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
                                            () -> addType(qualifiedReferenceType.getQualifierType(), source));
      return true;
    } else if (type instanceof JSApplyIndexedAccessType) {
      // Same scheme for a[i]: the argument type rides on the stack while the qualifier type is
      // evaluated.
      myContext.processWithJSElementToApply(new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)type).getArgumentType()),
                                            () -> addType(((JSApplyIndexedAccessType)type).getQualifierType(), source));
      return true;
    } else if (type instanceof JSReturnedExpressionType) {
      // Evaluates the associated expression but still falls through to the final check rather than
      // returning true here.
      final JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();
      if (expression != null) {
        evaluateTypes(expression);
      }
    } else if (type instanceof JSUnionOrIntersectionType &&
               ((JSUnionOrIntersectionType)type).getTypes().stream()
                 .map(JSTypeUtils::unwrapDecorations)
                 .anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      // A union or intersection with at least one evaluable-only member is split so each member is
      // expanded or processed on its own; the composite itself is never passed on.
      for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source);
      }
      return true;
    } else if (type instanceof JSFunctionReturnWrapperType || type instanceof JSModuleTypeImpl) {
      // Wrapper and module types are replaced by their substituted form and processed again
      // through doAddType.
      doAddType(type.substitute(), source);
      return true;
    }

    // Evaluable-only types that no branch handled are swallowed here so they never reach the
    // processor unevaluated.
    return type instanceof JSEvaluableOnlyType;
  }

  /**
   * getReturnType may give null, for example for a non-function base type, in which case nothing
   * is added.
   */
  private void addReturnType(@NotNull JSType functionType, @NotNull JSApplyCallType callItem,
                             @Nullable PsiElement source) {
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    }
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Leading instance, static and property elements on the apply stack are folded into the
   * namespace, e.g. namespace a with stack [Property b] becomes the static namespace a.b with no
   * source. The namespace is processed only when every pending element was consumed; with a call
   * element left on top it is dropped. The popped elements are pushed back afterwards, so the
   * caller's stack is unchanged.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // An immutable empty list suffices when nothing will be popped; otherwise a growable list
    // collects the consumed elements.
    List<JSApplyContextElement> elementsToApply =
      context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();

    // Consume the leading context elements that can be applied to a namespace directly
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        // After a property step the namespace no longer corresponds to the original source
        // element, so the source is cleared.
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()),
                                                       JSContext.STATIC, null, namespace.isSourceStrict());
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }

    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // Restore the consumed elements in their original order
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      // Pushing from last to first puts the first popped element back on top.
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * Hook for dialects: the default reads an inline JSDoc type cast on the expression.
   */
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  /**
   * Arithmetic result type: bigint when the operand's type is bigint, otherwise number, both
   * strict and sourced at the evaluated expression; e.g. -x with x: bigint gives bigint.
   */
  private void addNumericOperatorType(JSExpression expressionToGetType, JSExpression evaluatedExpression) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    JSType expressionType = getExpressionTypeInContext(expressionToGetType);

    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), evaluatedExpression);
    } else {
      addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), evaluatedExpression);
    }
  }

  /**
   * Chooses the + result from the operand types: any string operand gives string; two int/uint
   * operands give int; any mix of number, int and uint gives number; two bigints give bigint; any
   * other combination marks the expression unknown.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression,
                                  @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));

    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType)
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType)
             &&
             (rProcType instanceof JSIntType || rProcType instanceof JSUintType))
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType)
             &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType))
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    else if (lProcType instanceof JSBigIntType && rProcType instanceof JSBigIntType) {
      evaluatedType = new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE);
    }

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Adds each known operand type for &&, || and ??, so `a || "x"` contributes both a's type and
   * string; the operator sign is not consulted.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);

    // Report an unknown element when neither operand type is known
    if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(rawqualifier);
  }

  /**
   * Adds the element types of the qualifier collection and returns the single type when exactly
   * one was found.
   */
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  /**
   * Dynamic import(): every JS file it resolves to is added as a module without the legacy
   * default-export handling.
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    for (PsiElement element : importCall.resolveReferencedElements()) {
      if (element instanceof JSFile) {
        addTypeFromModuleFile((JSFile)element, false);
      }
    }
  }

  /**
   * Central dispatch on the expression kind. An inline type comment wins over everything else, but
   * it is only read when AST access is allowed and the expression is in the current file.
   */
  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      JSType typecast = evaluateTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // For a definition the wrapped expression is evaluated, so `x = ...` on the left side is
    // treated like the reference x.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;
      // An unqualified reference whose node has an undefined keyword child is the undefined value,
      // not a lookup.
      if (referenceExpression.getQualifier() == null
        && rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
      }
      else {
        processRefExpr(referenceExpression);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression) rawqualifier);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();

      String evaluatedType = null;
      JSType evaluatedJsType = null;

      // ! and delete always produce boolean.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign
              ) {
        // Signed literals such as -5 keep their literal type instead of widening to number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }
        else {
          // Outside ActionScript the result is number or bigint from the operand; ActionScript
          // reuses the operand's type text, so ++i with i:int stays int.
          if (!DialectDetector.isActionScript(rawqualifier)) {
            addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
            return;
          } else {
            final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
            if (type != null) {
              evaluatedType = type.getTypeText();
            }
          }
        }
      } else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // typeof gives a union of string literal types, one per value in TYPEOF_VALUES;
        // ActionScript only gets plain string.
        if (!DialectDetector.isActionScript(rawqualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          evaluatedJsType = new JSCompositeTypeImpl(typeSource,
                                                    ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                                                                      value -> new JSStringLiteralTypeImpl(value, true, typeSource)));
        } else {
          evaluatedType = "string";
        }
      } else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // await: the operand is evaluated with a promise-unwrap element on the stack, so
        // Promise<T> yields T.
        myContext.processWithJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE, () -> {
          if (prefixExpression.getExpression() != null) {
            evaluateTypes(prefixExpression.getExpression());
          }
        });
        return;
      }

      // A composite typeof result takes precedence; a type name is turned into a named instance
      // type; with neither the expression is unknown.
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      } else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        // Postfix ++/--: ActionScript keeps the operand type, other dialects use number or bigint;
        // other postfix signs add nothing.
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        } else {
          addNumericOperatorType(postfixExpression.getExpression(), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();

      JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // A binary expression with a missing operand, as while typing, adds nothing.
      if (lOperand == null || rOperand == null) return;

      if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      } else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD) {
        // Comparisons, equality and `is` always give boolean; the source is marked non-strict and
        // no PSI source is attached.
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
        JSType type = new JSBooleanType(true, source, JSTypeContext.INSTANCE);

        addType(type, null);
      } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                 sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {
        // Except in ActionScript, -, *, /, %, ** and the bitwise operators give number or bigint
        // from the left operand alone; only +, &&, || and ?? go on to look at both operand types.
        if (sign == JSTokenTypes.DIV || (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.MINUS || sign == JSTokenTypes.MULTMULT || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign))
            && !DialectDetector.isActionScript(rawqualifier)) {
          addNumericOperatorType(lOperand, rawqualifier);
          return;
        }

        // Valuable types unwrap decorations so the checks in evaluatePlusType see the underlying
        // primitive.
        JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
        } else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        // An assignment has the type of its right side; ActionScript prefers the declared type of
        // the left side and falls back to the right side. Cached result elements are replayed so
        // their sources and namespaces survive.
        JSTypeEvaluationResult result = null;

        if (DialectDetector.isActionScript(rawqualifier)) {
          result = getTypeEvaluationResultInContext(lOperand);
        }
        if (result == null) result = getTypeEvaluationResultInContext(rOperand);

        if (result != null) {
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
            addTypeEvaluationResultElement(element);
          }
        } else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // Shift expressions take the type of their left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)rawqualifier;
      final JSType type;
      // Non-empty literals get an array of the common element type; an empty literal is any[] in
      // TypeScript and the named type Array elsewhere.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      }
      else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedTypeFactory.createType(
            "Array",
            typeSource,
            JSContext.INSTANCE
          );
        }
      }
      addType(type, rawqualifier);
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      // A null component type is dropped by addType's null check.
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property types are computed eagerly only when the literal is in the current file and the
      // AST may be loaded.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      final JSParenthesizedExpression expr = (JSParenthesizedExpression)rawqualifier;
      evaluateTypes(expr.getInnerExpression());
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      // The containing class is looked up here so dialects overriding
      // processSuperQualifierExpression receive it.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression) rawqualifier;
      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      // A present branch without a type counts as any, an absent branch as null, so `c ? x : `
      // still gives a type from x.
      final JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      final JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if (thenType != null || elseType != null) {
        final JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    } else if (rawqualifier instanceof JSEmptyExpression) {
      // An empty expression, such as an omitted operand, evaluates to undefined.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    } else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      // Dialect subclasses get a chance at the remaining kinds; anything still unhandled is
      // reported as unknown.
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * Inside a class without an explicit this parameter, this is the class, static or instance by
   * context; otherwise it is looked up from the lexical scope or the file.
   */
  private void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier) {
    JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(rawqualifier) ? null : JSResolveUtil.getClassOfContext(rawqualifier, true);

    if (jsClass != null) {
      JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    } else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  /**
   * Adds the class's own type only when it has a qualified name; the class itself is the source.
   */
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull final JSClass jsClass, @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();
    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  /**
   * The class namespace copied into the requested static or instance context; overridable per
   * dialect.
   */
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance,
                                               @NotNull JSClass jsClass,
                                               @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  /**
   * Tries three sources in order: a JSDoc context type on the scope, the context resolver, and
   * finally, for a function expression passed as a call argument, the this type of the expected
   * function type. If none gives a type, the this expression is marked unknown.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier,
                                                      PsiElement thisScope) {
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    }
    else {
      JSType thisType = JSContextResolver.resolveContext(thisQualifier);

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else {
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

        if (thisType == null) {
          myTypeProcessor.setUnknownElement(thisQualifier);
        }
      }
    }
  }

  /**
   * `x as T`: when T resolves to a variable whose declared type prints as Class, the result is
   * any; otherwise the type is built from T's source text.
   */
  private void resolveAsBinaryOperationExpression(final JSExpression rawqualifier, final JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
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

  /**
   * Only the first super class is used, as a named type with unknown static/instance context;
   * interfaces or later entries are not considered.
   */
  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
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
   * Returns null only when the branch is absent.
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

  /**
   * Whether this evaluation runs in contextual overload mode; the flag is forwarded to nested type
   * lookups.
   */
  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }

  /**
   * Full type of a sub-expression, computed through the cached element type in the same contextual
   * mode.
   */
  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Deferred variant: wraps the expression in a type that is evaluated later, so large array
   * literals do not evaluate every element up front.
   */
  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Each element becomes a provider that is only called when getCommonType asks for it; spread
   * elements are wrapped in spread types.
   */
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier,
                                               @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);

    List<JSTypeUtils.TypeProvider> providers = expressions
                                    .<JSTypeUtils.TypeProvider>map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, holder, null)))
                                    .collect(Collectors.toList());

    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);

    return new JSArrayTypeImpl(
      commonType,
      JSTypeSourceFactory.createTypeSource(rawQualifier, true)
    );
  }

  /**
   * A spread of unknown type becomes a spread of any, so the element still counts in the common
   * type.
   */
  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    return type;
  }

  /**
   * Element type for an array literal slot: spreads use the type of their inner expression,
   * present expressions use their constant type, and a missing expression gives null. Only when
   * this fails and the optional budget allows is a lazy type used; a null budget means no limit,
   * while with a budget of 2 the third lookup decrements it to -1 and gets no lazy type. Literal
   * types are widened at the end, so [1, 2] becomes number[].
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression rawqualifier, @Nullable final JSExpression expression,
                                                    @Nullable DialectOptionHolder holder, @Nullable final AtomicInteger typesToEvaluateLimit) {
    JSType exprType =
      expression instanceof JSSpreadExpression ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                                               : (expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier));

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
    if (expression == null) return exprType;

    return widenExpressionTypeByContextualType(exprType, expression);
  }

  /**
   * Default widening ignores the owner: literal types are widened and enum literals expanded;
   * dialects may use the owner for contextual types.
   */
  @Nullable
  protected JSType widenExpressionTypeByContextualType(@Nullable final JSType exprType, @NotNull PsiElement owner) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  /**
   * A named instance type "null" with a strict source.
   */
  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    return JSNamedTypeFactory.createType("null",
                                         JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                         JSContext.INSTANCE);
  }

  /**
   * Adds a static, local namespace for the element's simple name in plain JavaScript only.
   */
  protected void addTypeFromLocalName(final PsiNamedElement resolveResult) {
    String name = resolveResult.getName();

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

  /**
   * Hook for dialect-only expression kinds; returning false makes doEvaluateTypes report the
   * expression as unknown.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  /**
   * The instance element stays on the stack while the callee is evaluated, so class and
   * constructor resolution produce instance types.
   */
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> evaluateTypes(methodExpr));
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2019.3")
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateCallExpressionTypes(callExpression);
  }

  /**
   * Without AST access only the stubbed callee is evaluated, under an instance element for new
   * calls or a call element otherwise. With AST access some callees named create, apply, call,
   * reduce, reduceRight, require-style calls and goog requires are handled specially before the
   * general path.
   */
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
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

      // create(...) in JavaScript may be handled completely; otherwise the general call path still
      // runs.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);

        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // f.call(...) and f.apply(...) on the standard library function are evaluated as a call of
        // f itself.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      } else if (!isTypeScript &&
                 ("reduce".equals(referencedName) ||
                  "reduceRight".equals(referencedName))) {
        // For reduce on an array literal the first element becomes the expression evaluated under
        // the call element.
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) {
        // Require-style calls that yielded a module are complete here.
        return;
      }
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    // General path: the call element built from the call expression stays on the stack while the
    // callee is evaluated, so a function resolved from it yields its return type.
    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression);
    JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression));
  }

  /**
   * The guessed flag is forced on for TypeScript and restored at the end. Module-level implicit
   * elements tagged gcl in JS files add the file as a module plus its single exports element if
   * there is exactly one; with no such module the required qualified name is added as a static
   * namespace.
   */
  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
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
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.setTypeIsGuessed(typeGuessed);
  }

  /**
   * Returns false both when no modules were found and when there were more than
   * MAX_MODULES_TO_EVALUATE, so in the second case the call still continues down the other
   * branches and the general call path after being marked unknown.
   */
  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    } else if (!modules.isEmpty()) {
      // Inside an AMD module the first argument is taken as the literal module reference, and each
      // module is added through the AMD rules.
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      // In TypeScript, modules reached through a require call are marked as guessed for the
      // duration of the loop only.
      myContext.processExpression(invoked, getComplexityTracker(), () -> {
        final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
        if (isTypeScript) myContext.setTypeIsGuessed(true);

        for (PsiElement module : modules) {
          addModuleFromRequire(module);
        }

        if (isTypeScript) myContext.setTypeIsGuessed(oldIsTypeGuessed);

        return true;
      });
      return true;
    }

    return false;
  }

  /**
   * Returns the first element of an array-literal qualifier, or the original callee when there is
   * none.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();

    if (qualifier instanceof JSArrayLiteralExpression) {
      final Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();

      if (first.isPresent()) return first.get();
    }

    return methodExpression;
  }

  /**
   * The qualifier replaces the callee only when some resolve result of call/apply lives in an
   * ECMAScript library file, e.g. f.call(x) on the built-in Function method evaluates f. The
   * resolution runs under processItem keyed by the qualifier.
   */
  private JSExpression processApplyOrCallMethodCall(final @NotNull JSExpression methodExpression, final @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      final Ref<Boolean> referencesLib = Ref.<Boolean>create(false);
      processItem(qualifier,
                  () -> {
                    for(ResolveResult result:invoked.multiResolve(false)) {
                      final PsiElement element = result.getElement();
                      if (element!=null) {
                        String fileName = element.getContainingFile().getName();

                        if ("ECMAScript.js2".equals(fileName) ||
                            JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
                          referencesLib.set(true);
                          return null;
                        }
                      }
                    }
                    return null;
                  });
      if (referencesLib.get()) return qualifier;
    }
    return methodExpression;
  }

  /**
   * Returns true when the call is fully handled. Object.create(p) evaluates p as a guessed type.
   * Otherwise, when the resolved create function has no strict return type and the first argument
   * is a quoted string or a reference, a named type is built from its text, e.g.
   * factory.create("a.B") gives type a.B.
   */
  private boolean processCreateMethodCall(final @NotNull JSCallExpression callExpression, final @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);

    processItem(
      invoked,
      () -> {
        final JSExpression[] arguments = callExpression.getArguments();
        final JSExpression firstArgument = arguments.length > 0 ? arguments[0]:null;

        if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked,"Object", "create")) {
          final boolean typeIsGuessed = myContext.isTypeGuessed();

          myContext.setTypeIsGuessed(true);
          evaluateTypes(firstArgument);
          myContext.setTypeIsGuessed(typeIsGuessed);
          processed.set(true);
          return null;
        }
        boolean hasExplicitReturnType = false;
        {
          PsiElement resolve = invoked.resolve();
          if (resolve != null) {
            JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
            if (functionItem != null) {
              JSType type = functionItem.getReturnType();
              if (JSTypeUtils.isStrictType(type)) hasExplicitReturnType = true;
            }
          }
        }
        if (!hasExplicitReturnType && (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
            firstArgument instanceof JSReferenceExpression)) {
          String typeString;
          if (firstArgument instanceof JSReferenceExpression) {
            typeString = JSQualifiedNameImpl
              .toString(JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)firstArgument)));
          }
          else {
            typeString = ((JSLiteralExpression)firstArgument).getStringValue();
          }
          if (typeString != null) {
            final JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument,false), JSTypeContext.UNKNOWN);
            addType(type, firstArgument);
          }
          processed.set(true);
          return null;
        }

        return null;
      }
    );

    return Boolean.TRUE.equals(processed.get());
  }

  /**
   * Each required module is added under the recursion guard with the require flag set, which
   * enables the legacy default-export handling for ES6 targets.
   */
  private void addModuleFromRequire(@NotNull PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  /**
   * Dispatches by target kind: JS files become modules, JSON files and stylesheets are passed as
   * resolved elements, anything else is treated as a resolved declaration. Stylesheets go straight
   * to the processor without applying pending context elements.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement element, boolean hasRequireReference) {
    if (element instanceof JSFile) {
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      final PsiFile placeFile = processedExpression != null ? processedExpression.getContainingFile() : null;
      final JSFile jsFile = (JSFile)element;

      // Legacy default-export handling is enabled only when a non-ES6 JS file refers to an ES6
      // file, either from plain JavaScript or through require.
      addTypeFromModuleFile(jsFile,
                            (placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax()) &&
                            (DialectDetector.isJavaScript(processedExpression) || hasRequireReference) &&
                            jsFile.hasES6Syntax());
    } else if (element instanceof JsonFile) {
      applyContextAndProcessResolvedElement(element);
    } else if (element instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(element, myContext);
    } else {
      addTypeFromResolveResult(element);
    }
  }

  /**
   * The file itself is processed first, then each exported element under the guard. With no
   * exports and the legacy flag, the default export stands in: an `export default x` assignment is
   * resolved locally to x, other default exports are used as they are.
   */
  private void addTypeFromModuleFile(@NotNull final JSFile jsFile, boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> elements = JSResolveUtil.getExportedElements(jsFile);
    elements = Collections.unmodifiableCollection(elements);
    if (elements.isEmpty() && processDefaultExportForLegacyCompatibility) {   // for ES6 compatibility purposes
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          elements = Collections.singleton(resolvedExportAssignment);
        }
      }
      else if (defaultExport != null) {
        elements = Collections.singleton(defaultExport);
      }
    }

    for (final PsiElement exportedElement : elements) {
      processWithEvaluationGuard(exportedElement, () -> {
        addTypeFromResolveResult(exportedElement);
        return null;
      });

    }
  }

  /**
   * Resolves the default export to a local declaration by its initializer reference text, or takes
   * the stub-safe exported element when there is no reference; null when neither is found.
   */
  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    final String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    }
    else {
      final JSElement element = defaultExport.getStubSafeElement();
      if (element != null) return element;
    }
    return null;
  }

  /**
   * Used for explicit export references in JavaScript: both module.exports and exports are added
   * as static namespaces of the current file, each folded with the pending context elements.
   */
  private static void addDefaultExportNamespaces(@NotNull PsiElement expression, @NotNull JSEvaluateContext context, @NotNull JSTypeProcessor typeProcessor) {
    PsiFile file = expression.getContainingFile();
    JSNamespace ns = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true
    );

    applyContextAndProcessNamespace(ns, context, expression, typeProcessor);
    JSNamespace exportsNs = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(exportsNs, context, expression, typeProcessor);
  }

  
  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  /**
   * Adds the type a function contributes in the current context and returns whether any type was
   * added. Without AST access it relies on stubs: a call element gives the hierarchy return type,
   * an instance element the constructor's type, otherwise the function type plus its local name.
   */
  protected boolean processFunction(final @NotNull JSFunction function) {
    boolean thereIsSomeType;
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement jsContext = getEvaluationContext().peekJSElementToApply();
      if (jsContext instanceof JSApplyCallElement) {
        final JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The top call or instance element has been consumed by computing the result, so it is
          // hidden while the type is added, and the guard is skipped.
          getEvaluationContext().processWithoutTopJSElementToApply((Runnable)() -> addType(type, function, true));
        }
      } else if (jsContext instanceof JSApplyInstanceContextElement) {
        final JSType type = getTypeFromConstructorName(function);

        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply((Runnable)() -> addType(type, function, true));
        }
      } else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      thereIsSomeType = true;
    } else {
      // With AST access, getters give their return type, setters the parameter type, functions
      // outside a call their function type, and calls or new expressions the return or instance
      // type through processFunctionInContext.
      final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();

      final boolean inCall = elementToApply instanceof JSApplyCallElement ||
                             elementToApply instanceof JSApplyInstanceContextElement;
      if (function.isGetProperty()) {
        final JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
        if (returnType != null) addType(returnType, null);

        thereIsSomeType = returnType != null;
      }
      else if (function.isSetProperty()) {
        final JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
        if (parameterType != null) addType(parameterType, null);

        thereIsSomeType = parameterType != null;
      }
      else if (!inCall) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
        // TypeScript functions get the type built from their signature.
        if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
          addType(TypeScriptTypeParser.buildFunctionType(function), function);
        }
        else {
          final JSExpression returned;
          // A function from the current file with a single returned expression gets a function
          // type built from the declared parameters and the type of that expression; tree loading
          // is forced for the lookup.
          if (isFromCurrentFile(function) &&
              (returned = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(
                function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function)
              )) != null
              ) {
            final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

            for (JSParameterListElement parameter: function.getParameters()) {
              parameterTypes.add(parameter.getTypeDecorator());
            }

            final JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
            JSFunctionTypeImpl type = new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, getExpressionTypeInContext(returned));

            addType(type, function);
          } else {
            JSType functionType;
            // Otherwise plain JavaScript uses the function's qualified name as a static named
            // type, and other sources a generic function type.
            if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
              final String name = function.getQualifiedName();

              functionType = name != null
                                      ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                                      : JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
            } else {
              functionType = JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
            }

            addType(functionType, function);
          }
        }
        thereIsSomeType = true;
      }
      else {
          // The call or new element is popped and handed to processFunctionInContext, and is back
          // on the stack afterwards.
          thereIsSomeType =  myContext.processWithoutTopJSElementToApply(
              (Processor<JSApplyContextElement>)applyElement -> processFunctionInContext(function, applyElement));
      }
    }

    return thereIsSomeType;
  }

  /**
   * Instance type for new f(): a class constructor gives the class's instance type; an anonymous
   * function default export gives the explicit type "default"; otherwise the function's qualified
   * name, falling back to its simple name, gives an instance namespace. Returns null when no name
   * is available.
   */
  @Nullable
  private static JSType getTypeFromConstructorName(final @NotNull JSFunction function) {
    JSType result = null;

    final JSClass contextClass;
    if (function.isConstructor() && (contextClass = JSUtils.getMemberContainingClass(function)) != null) {
      String qName = contextClass.getQualifiedName();

      if (qName != null) {
        result = JSNamedTypeFactory.createType(
          qName,
          JSTypeSourceFactory.createTypeSource(contextClass,false),
          JSContext.INSTANCE
        );
      }
    } else {
      if (function instanceof JSFunctionExpression && function.getName() == null &&
          function.getContext() instanceof ES6ExportDefaultAssignment) {
        return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
      }

      String name = getElementQName(function);
      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        final JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true, false);
        result = ns;
      }
    }
    return result;
  }

  /**
   * Handles x.prototype and x.constructor specially, then resolves the reference and adds a type
   * per resolve result. If nothing was added, an instance element on top lets the reference text
   * itself become the type, as for new Foo() with Foo unresolved; otherwise the reference is
   * marked unknown.
   */
  private void processRefExpr(final @NotNull JSReferenceExpression expression) {
    final String referenceName;
    referenceName = expression.getReferenceName();

    // A.prototype outside TypeScript is evaluated as A with an instance element, giving A's
    // instance type; only a reference qualifier is handled.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      JSExpression exprQualifier = expression.getQualifier();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    } else if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      // obj.constructor in JavaScript evaluates obj with a static element, giving the class side
      // of obj's type.
      final JSExpression qualifier = expression.getQualifier();

      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return;
      }
    }

    if (JSSymbolUtil.isExplicitExportReference(expression) && DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
      return;
    }

    // processExpression records this reference as the processed expression and charges the
    // complexity tracker while the results are added.
    boolean thereIsSomeType = myContext.processExpression(expression, getComplexityTracker(), () -> {
      boolean typeAdded = false;
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);

      // Too many resolve results are ignored outright; otherwise a non-strict resolve marks every
      // type from these results as guessed.
      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        myContext.setTypeIsGuessed(myContext.isTypeGuessed() ||
                                 !JSResolveUtil.isResolveStrict(expression, resolveResults));

        for (ResolveResult r : resolveResults) {
          typeAdded |= addTypeFromResolveResult(referenceName, r);
        }
      }
      return typeAdded;
    });

    // Library-specific extra types are added for the reference that starts the call chain, except
    // in ActionScript.
    if (!DialectDetector.isActionScript(expression)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      thereIsSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    if (!thereIsSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expression);
      } else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  /**
   * A null resolve element is skipped; for an ES6 import the local name is also added as a
   * namespace before the target's type.
   */
  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();

    if (element == null) return false;
    addLocalNamespaceFromImport(referenceName, resolveResult);
    return addTypeFromResolveResult(element);
  }

  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      if (anImport instanceof ES6ImportExportSpecifier) {
        // local reference should be defined as a namespace
        if (Objects.equals(referenceName, anImport.getDeclaredName())) {
          JSNamespace nsFromImport = JSNamedTypeFactory
            .createNamespace(JSQualifiedNameImpl.create(referenceName, null), JSContext.STATIC, anImport, true, true, true);
          addNamespace(nsFromImport, anImport);
        }
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression expression) {
    return expression.multiResolve(false);
  }

  /**
   * True for 20 or more results unless they come from TypeScript declaration merging.
   */
  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    return resolveResults.length >= MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE &&
           !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  /**
   * Records element as the context source, unwraps proxy elements to their backing item, lets
   * framework handlers claim it, adds any JSDoc alias namespace, then dispatches variables and
   * other declarations.
   */
  protected final boolean addTypeFromResolveResult(@NotNull PsiElement element) {
    myContext.setSource(element);
    
    if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      element = ((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement();
    }

    for (FrameworkIndexingHandler frameworkHandler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The non-short-circuit | makes both handler overloads run for every handler even when the
      // first already claimed the element.
      if (frameworkHandler.addTypeFromResolveResult(this, myContext, element) |
          frameworkHandler.addTypeFromResolveResult(this, element, false)) {
        return true;
      }
    }

    JSDocComment comment = JSStubBasedPsiTreeUtil.findOwnDocComment(element);

    if (comment != null) {
      String alias = comment.getAlias();
      if (alias != null) {
        addType(
          JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, comment),
          comment
        );
      }
    }

    if (element instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)element);
      return true;
    } else {
      return addTypeFromElementResolveResult(element);
    }
  }

  /**
   * Adds the type of a variable or parameter. The declared or inferred type is preferred;
   * otherwise the initializer, destructuring parent, loop collection or type guard is evaluated.
   * The guessed flag and the apply stack size are saved here and restored at the end, which also
   * removes elements pushed by pushDestructuringContext.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    // A destructuring type is discarded here and the type is recomputed from the destructuring
    // parent below.
    JSType variableType = jsVariable.getJSType();
    final boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    if (isDestructuringType) {
      variableType = null;
    }

    // Untyped parameters may be AMD module references, which finish the variable completely, or
    // get their type from the surrounding call context.
    if (variableType == null && jsVariable instanceof JSParameter && isAstAccessAllowed(jsVariable)) {
      if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

      variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable,
                                                             myContext,
                                                             getContextualExpectedTypeKind());
    }

    // Rest parameters are turned into arrays: a non-rest element type T becomes T[] (null becomes
    // an array of unknown element type), and an explicit rest type gives its iterable type.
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

    // Enum-valued types pass through a dialect hook.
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

    // The explicit marker as source tells later stages the type is declared.
    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {
      // A rightmost function expression initializer is evaluated as that function.
      final JSFunctionExpression functionExpression =
        jsVariable instanceof JSVariable ? ObjectUtils
          .tryCast(JSPsiImplUtils.getRightmostInitializer(jsVariable), JSFunctionExpression.class) : null;
      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isAstAccessAllowed(jsVariable)) {
        final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        JSInitializerOwner initializerOwner = pushDestructuringContext(jsVariable);
        final JSExpression initializer = initializerOwner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(),
                                                                                                  () -> initializerOwner.getInitializer()) : null;
        // In TypeScript an annotated owner wins: its declared type is added, marked as guessed
        // unless the variable's own type was a destructuring type.
        if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
        }
        else if (initializer != null) {
          // A mutable, locally reassigned JavaScript variable only gets a guessed type from its
          // initializer, since another assignment may change it.
          if (jsVariable instanceof JSVariable &&
              !isTypeScript &&
              !jsVariable.isConst() &&
              JSTreeUtil.hasLocalReassignments((TreeElement)jsVariable.getNode(), ((JSVariable)jsVariable).hasBlockScope())) {
            myContext.setTypeIsGuessed(true);
          }
          addTypeFromInitializer(initializer);
        }
        else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
          // Loop variables without an initializer get their type from the loop collection.
          JSForInStatement jsForInStatement = (JSForInStatement)JSResolveUtil.findParent(jsVariable);
          variableType = addLoopVariable(expression, jsVariable, jsForInStatement);
        }
        else if (expression != null && variableType == null) {
          // Last resort: the type guard with no preprocessed type; without a result the variable
          // is unknown.
          variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
          if (variableType != null) {
            myContext.setTypeIsGuessed(!JSTypeUtils.isStrictType(variableType));
            doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
          }
          else {
            myTypeProcessor.setUnknownElement(jsVariable);
          }
        }
      }
      else {
        // Without AST access the stubbed initializer is evaluated with AST access kept forbidden.
        final JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          //TODO: add typeIsGuessed
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
        }
      }
    }
    // A namespace for the variable is added unless it was destructured or a strict declared type
    // was used, so members assigned to the variable can still be found.
    if (!isDestructuringType && (!useVariableType || !JSTypeUtils.isStrictType(variableType))) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }
    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Finds the initializer owner of a possibly destructured variable. In TypeScript an ancestor
   * with a type annotation is searched first in a fresh context; when found, the elements
   * collected there are pushed onto this context's stack so they apply to the annotated type.
   * Otherwise the nearest owner with its own initializer is searched with this context, which
   * records its elements directly.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializerOwner = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      final JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      final JSInitializerOwner parent =
        JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.value(parent)) {
        initializerOwner = parent;
        Iterator<JSApplyContextElement> it = context.getJSElementsToApply().descendingIterator();
        while (it.hasNext()) {
          myContext.pushJSElementToApply(it.next());
        }
      }
    }
    if (initializerOwner == null) {
      initializerOwner = JSDestructuringUtil
        .findDestructuringParent(jsVariable, myContext, ((JSInitializerOwner elem) -> elem.hasOwnInitializer()));
    }
    return initializerOwner;
  }

  /**
   * True only for variables declared in the declaration part of a for-in or for-of statement, not
   * for those in its body.
   */
  private static boolean isForStatementDeclaration(@NotNull JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getDeclarationStatement(), jsVariable, true);
  }

  /**
   * Pops until the stack has its earlier size again; a stack already at or below that size is left
   * untouched.
   */
  protected void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while (myContext.getJSElementsToApply().size() > sizeBefore) {
      myContext.popJSElementToApply();
    }
  }

  /**
   * Dialect hook for enum-typed variables; the default keeps the type unchanged.
   */
  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType resolvableType, @NotNull JSFieldVariable jsVariable) {
    return resolvableType;
  }

  /**
   * Delegates to the type-guard evaluation of the dialect helper chosen for namedElement.
   */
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

  /**
   * Rules for an initializer: TypeScript uses the contextual expression type as an explicit type;
   * a JavaScript null literal outside a call gives any; an empty JavaScript object literal adds
   * nothing; anything else is evaluated normally.
   */
  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;
    // With pending elements the null literal is evaluated like any other expression instead of
    // becoming any.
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
   * A destructuring container without an annotated or initialized owner adds nothing. Otherwise an
   * annotation adds its declared type, an initializer is evaluated as guessed unless the owner's
   * declared type is a destructuring type, and a parameter owner adds the import result of a
   * dynamic import continuation or its expected parameter type.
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
    // AMD lookup needs the AST, so without it the parameter is reported as not handled.
    if (!myContext.isAstAccessAllowed()) return result;
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      final PsiReference[] references = amdModuleReference.getReferences();
      // Only the highest-priority modules among the resolved targets of the literal are used.
      final Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  /**
   * A file adds its default AMD module function if it has one, otherwise the file as a module; a
   * function expression adds a named type from the unified module name. A found module function is
   * then evaluated as called and its exports added as a namespace. Returns true for both target
   * kinds.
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
      myContext.processWithJSElementToApply(
        JSApplyCallElement.fromContextStubSafe(moduleInitializer),
        () -> addTypeFromResolveResult(finalModuleInitializer)
      );
      // The exports namespace is added as well, so members assigned to exports inside the module
      // are found.
      JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.create("exports", null),
        JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  /**
   * Hook deciding whether a declared variable type is used directly; by default any non-null type
   * is.
   */
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * Compares original files, so copies such as completion files match their originals; the
   * processed expression's file is used when there is one, else the target file.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  /**
   * Without AST access, stubbed expressions go through the stub-safe path; with an empty stack and
   * AST access the cached result is replayed; otherwise the expression is evaluated under the
   * recursion guard, because pending elements make the result context-dependent and uncacheable.
   */
  protected void evaluateTypes(@Nullable JSExpression expression) {
    if (expression == null) return;
    if (!isAstAccessAllowed(expression) &&
        expression instanceof StubBasedPsiElementBase &&
        ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
      return;
    }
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

  /**
   * Only functions, calls, class expressions and object literals can be evaluated from stubs;
   * other kinds add nothing.
   */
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

  /**
   * Called only with an instance element on top; adds the class as a candidate and reports a type.
   */
  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
    return true;
  }

  /**
   * Dispatches a resolved declaration by kind and returns whether it yields a type. Object
   * literals and plain named elements still add types but return false, so callers keep looking
   * for a better one.
   */
  protected boolean addTypeFromElementResolveResult(@Nullable final PsiElement resolveResult) {
    boolean hasSomeType;
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      // With an instance element on top, the class is processed as being constructed.
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      // A class constructor stands for its class.
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
      hasSomeType = false;
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      // for loop variable
      JSType parameterType = null;
      PsiElement resolveResultParent;
      // A for-in or for-of loop variable expression takes its type from the loop; if that gives
      // nothing, the definition's own type is used.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      // Dialect-specific elements are tried before plain functions and named elements.
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) {
        hasSomeType = true;
      }
      else {
        hasSomeType = false;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      // A named element contributes a static type named after its qualified or simple name.
      final String name = getElementQName((JSNamedElement)resolveResult);
      if (name != null) {
        final JSType jsType = JSNamedTypeFactory.createType(
          name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
      hasSomeType = false;
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(resolveResult);
      hasSomeType = true;
    }
    else {
      hasSomeType = false;
    }
    return hasSomeType;
  }

  /**
   * Local implicit elements add their own type with the parent as source. Others add the type from
   * their type string if present; when there is none and the kind provides a namespace a static
   * named type is added, and in every other case, including when a type string was found, a
   * namespace is added as well.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull final JSImplicitElement resolveResult) {
    boolean typeAdded = false;

    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      final PsiElement owner = resolveResult.getParent();
      final JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    final String typeString = resolveResult.getTypeString();

    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);

      typeAdded = true;
    }
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      // create implicit type
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      final JSType jsType =
        JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      final JSNamespace jsNamespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(jsNamespace, resolveResult);
    }
  }

  /**
   * For a merged TypeScript declaration whose explicit element is a function reached through a
   * call or a new expression, generics are resolved against the call site before the type is
   * added; the source is the parent of the explicit element.
   */
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();

    JSType jsType = resolveResult.getJSType();

    final JSApplyContextElement elementToApply = this.myContext.peekJSElementToApply();

    // A new-expression element only counts when it carries an actual new expression.
    final boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement &&
                     ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                      ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                      : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();
      jsType = this.myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    addType(jsType, explicitElement == null ? null : explicitElement.getParent());
  }

  /**
   * Adds a property's declared type or the type behind its initializer reference. Record types
   * still let the initializer contribute, so object literal members are added too. JavaScript
   * properties holding a non-accessor function or an object literal also add their provided
   * namespace.
   */
  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;

    final JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      final JSFunction functionInitializer = property.tryGetFunctionInitializer();
      final JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();

      final boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                        objectLiteralExpression != null;
      final boolean isTypeScript = DialectDetector.isTypeScript(property);

      if (!isTypeScript && providesNamespace) {
        final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);

        final JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property,
                                                                           docComment != null && docComment.isClassExplicitly());

        if (type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      // A plain value is evaluated only when it lives in the current file; function and object
      // literal initializers are evaluated wherever they are.
      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateTypes(value);
        }
      }
      else if (functionInitializer != null) {
        typeAdded |= processFunction(functionInitializer);
      }
      else {
        addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }
    return typeAdded;
  }

  /**
   * The namespace is local when the element has a lexical scope, and always static.
   */
  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, final boolean isStrict) {
    final boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    return JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedNamedElement(element),
      JSContext.STATIC, element, isStrict, true, isLocal
    );
  }

  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {
    // nothing to add by default
  }


  /**
   * for-each/for-of loops add each component type of the collection and return the first; for-in
   * loops add the key type with the element as source. Returns null without a loop statement.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable final JSReferenceExpression expression,
                                 @NotNull final PsiElement element,
                                 @Nullable final JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    JSType parameterType = null;
    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (final JSType type : types) {
        addType(type, expression);
        if (parameterType == null) {
          parameterType = type;
        }
      }
    }
    else {
      parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);
    }
    return parameterType;
  }

  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds every component type; returns one only when exactly one was found, otherwise null.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                          @Nullable final JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);

    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * Element types of a collection. Literal index values pick exact elements from array literals,
   * JSON arrays and JSON object properties; otherwise object literal elements of array literals
   * are added. Tuples answer a valid index directly, and any other case falls back to the
   * indexable component type.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                             @Nullable final JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    // The cached result is flattened into one type and expanded so tuple and union structure can
    // be inspected.
    final JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);

    final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());
    int index = -1;
    JSExpression indexExpression = null;
    // Only non-negative integer literals up to Integer.MAX_VALUE become an index, e.g. a[2] gives
    // 2, while a[-1] or a[1.5] leave the index at -1.
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        final Object value = ((JSLiteralExpression)indexExpression).getValue();
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
        if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        }
        else if (value instanceof BigInteger
                 && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
                 && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }
    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      // A JSON file source is replaced by its top-level value so arrays and objects inside it can
      // be indexed.
      if (source instanceof JsonFile) {
        final JsonFile jsonFile = (JsonFile)source;
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, () -> jsonFile.getTopLevelValue());
      }
      if (source instanceof JSArrayLiteralExpression) {
        final JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
        // With index 2 on [x, y, z] only z is evaluated; an out-of-range index evaluates only
        // object literal elements.
        if (index >= 0 && index < expressions.length) {
          addTypeFromElementResolveResult(expressions[index]);
          processed = true;
        }
        else {
          for (JSExpression expr : expressions) {
            if (expr instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression(((JSObjectLiteralExpression)expr), false);
              processed = true;
            }
          }
        }
      }
      else if (source instanceof JsonArray) {
        final List<JsonValue> values = ((JsonArray)source).getValueList();
        if (index >= 0 && index < values.size()) {
          applyContextAndProcessResolvedElement(values.get(index));
          processed = true;
        }
      }
      else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
        // A literal key such as a["name"] looks the property up by its name in a JSON object.
        final String propertyName = ((JSLiteralExpression)indexExpression).getValueAsPropertyName();
        if (propertyName != null) {
          final JsonProperty property = ((JsonObject)source).findProperty(propertyName);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }
    // A tuple only answers when nothing was added from literal sources and the index is in range.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  /**
   * Adds the component types of a type and returns one only when exactly one was found.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable final JSType type) {
    final List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);

    for (JSType jsType : types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * Falls back to a single any when no component type can be derived.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    if (result.isEmpty()) {
      result = ContainerUtil.newArrayList(JSAnyType.get(rawqualifier, false));
    }
    return result;
  }

  /**
   * Unions are split, so string[] | number[] gives [string, number]; the result is strict only if
   * both the original and the component type are strict.
   */
  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    if (type instanceof JSUnionType) {
      final ArrayList<JSType> result = new ArrayList<>();

      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    final JSTypeSource prevSource = type.getSource();
    
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    else {
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }

  /**
   * A literal without a constant type is marked unknown.
   */
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Constant type of a literal-like expression. String literals give string literal types, except
   * JavaScript strings longer than 0x1000 (4096) characters, which get plain string. TypeScript
   * numbers, booleans and bigints give literal types; ActionScript numbers without a dot give int,
   * e.g. "42" is int and "4.2" is number. Everything else gets a named type, or null when no type
   * was detected.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull final JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }
    String type = detectTypeByExpression(rawqualifier);
    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      final String text = getConstantLiteralText(rawqualifier);

      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      else {
        return createConstantNamedType(type, rawqualifier);
      }
    }
    // A literal marked as BigInteger, when the dialect supports bigint, is reported as bigint.
    if(type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }
    // XML literals have no type in TypeScript or JSX.
    if (type == "XMLList" || type == "XML") {
      if (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)) {
        return null;
      }
    }
    if (type == "string" || (DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint"))) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 0x1000) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      String literalText = getConstantLiteralText(rawqualifier);

      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }

      // An empty text lets the checks below fail without a null test.
      if (literalText == null) literalText = "";

      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      // The literal text is parsed; an unparsable number falls through to the plain named type.
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) {
          return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }

    return type == null ? null : createConstantNamedType(type, rawqualifier);
  }

  /**
   * Looks through a leading + or - so -10n counts as a bigint literal.
   */
  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
      }
    }

    return rawqualifier instanceof JSLiteralExpression
       && ((JSLiteralExpression)rawqualifier).isBigInteger()
       && DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
    return JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
  }

  /**
   * Type name by syntax: signed literals and numeric kinds give number, quoted and template
   * strings string, regexps RegExp, true/false boolean, null null outside ActionScript.
   * Non-literal expressions are checked by their first token for XML, XMLList or undefined.
   */
  @Nullable
  private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);
      switch (kind) {
        case QUOTED:
        case TEMPLATE_NO_ARGS:
        case TEMPLATE_WITH_ARGS:
          return "string";
        case REGEXP:
          return "RegExp";
        case TRUE:
        case FALSE:
          return "boolean";
        case NULL:
          // nulls are not detected for ActionScript
          if (!DialectDetector.isActionScript(rawqualifier)) return "null";
      }

      // Reached for numeric kinds and for null in ActionScript, which falls out of the switch.
      if (kind.isNumeric()) {
        return "number";
      }

      if (kind != JSLiteralExpressionKind.XML) {
        return null;
      }
    }

    final ASTNode node = rawqualifier.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    final IElementType constantType = childNode != null ? childNode.getElementType() : null;

    return (constantType == JSTokenTypes.XML_START_TAG_START) ? "XML" :
       (constantType == JSTokenTypes.XML_START_TAG_LIST) ? "XMLList" :
       (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) ? "undefined" :
       null;
  }

  /**
   * Literal text of a constant, looking through a prefix: the string value when the literal has
   * one, null for templates with arguments, otherwise the first token's text with a leading "-"
   * for a minus prefix.
   */
  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    String prefix = null;

    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign  == JSTokenTypes.MINUS) {
        prefix = "-";
      }
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }
    if (jsExpression == null) return null;
    if (jsExpression instanceof JSLiteralExpression) {
      String value = ((JSLiteralExpression)jsExpression).getStringValue();
      if (value != null) return value;
    }
    if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
      return null;
    }

    final ASTNode node = jsExpression.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    final String text = childNode.getText();

    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }
    return text;
  }

  /**
   * Adds library-specific types in non-TypeScript code. A call chain starting at $, jQuery or
   * jQuery.$ adds the jQuery type; a reference that is itself $ or jQuery adds HTMLElement; a call
   * of getComponentById tries the markup lookup. Returns whether any type was added.
   */
  private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return false;

    boolean hasSomeType = false;

    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
      JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
      JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery","$")) {

      final JSApplyContextElement peek = myContext.peekJSElementToApply();

      final Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

      // A pending call element is hidden, so the added type is not treated as a call result.
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        // add jQuery function type
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      JSApplyContextElement peek = myContext.peekJSElementToApply();

      final Runnable addTypeRunnable = () -> {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        final JSType type = JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN);
        addType(type, localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    } else if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }
    return hasSomeType;
  }

  /**
   * The jQuery named type is added without the type guard.
   */
  private void addJQueryType(@NotNull PsiElement source) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    final JSType type = JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN);
    addType(type, source, true);
  }

  /**
   * getComponentById("id") in code embedded in a matching XML file: the literal is unquoted and
   * looked up among the file's indexed implicit elements, and the first element inside an XML tag
   * gives a type named by that tag. Returns false on any missing piece.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0) return false;
    if (!(expressions[0] instanceof JSLiteralExpression)) return false;
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
     PsiFile containingFile = contextElement.getContainingFile();
     if (JSTagContextBuilder.isBindowsXml(containingFile)) {
      JSIndexContent content = JSIndexContent.get(containingFile);
      final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = (Collection)content.getImplicitElements().get(val);
      if (proxies != null) {
       for(JSImplicitElementsIndex.JSElementProxy proxy :proxies) {
        PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
        if (elementAtOffset == null) continue;

        XmlTag xmlTag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
        if (xmlTag != null) {
         final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(xmlTag), JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
         myTypeProcessor.process(type, myContext, elementAtOffset);

         return true;
        }
       }
      }
     }
    }
    return false;
  }

  /**
   * Qualified name when the element has one, otherwise its simple name.
   */
  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    if (name == null) {
      name = psiElement.getName();
    }
    return name;
  }

  /**
   * With a property element on top, the literal answers a destructuring or member access: a rest
   * pattern gets the whole literal type, otherwise the named property is evaluated. Without one,
   * the literal's record type is added.
   */
  protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply((Runnable)() -> {

        if (peek instanceof JSApplyDestructuringPropertyElement
          && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          JSType restType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, restType, (newType, newElement) -> addType(newType, newElement));
        } else {
          JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());

          if (property != null) {
            addTypeFromProperty(property);
          }
        }
      });
    } else {
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  /**
   * Builds a fresh record type. Properties with valid names become members, and a later member of
   * the same name overwrites an earlier one, so in {a: 1, ...o} an a from o wins. Computed names
   * add synthetic indexers; spreads of known record types are merged in, and generic or evaluable
   * spreads remain as an intersection.
   */
  @NotNull
  protected JSType getObjectLiteralType(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript literals only get a plain object type.
    if (DialectDetector.isActionScript(expression)) return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);

    JSElement[] properties = expression.getPropertiesIncludingSpreads();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);

    final Map<String, JSRecordType.TypeMember> propertyMembers = new HashMap<>();
    final ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();
    final ArrayList<JSType> syntheticStringIndexerTypes = new ArrayList<>();
    final ArrayList<JSType> syntheticNumericIndexerTypes = new ArrayList<>();
    final List<JSType> unexpandedTypes = new ArrayList<>();

    boolean hasComputedProps = false;
    for (final JSElement property : properties) {
      if (property instanceof JSProperty) {
        final JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue(
         (JSProperty)property,
         evaluatePropertyTypes
        );

        if (member != null && member.hasValidName()) {
          propertyMembers.put(member.getMemberName(), member);
        }

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();

          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;

            if (evaluatePropertyTypes) {
              final JSExpression jsExpression = computedPropertyName.getExpression();

              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);

              // A string-typed computed key adds the property type to the string indexer; a
              // number-typed key adds it to both indexers, since numeric keys are also string
              // keys.
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
              }

              if (propNameValuableType instanceof JSNumberType) {
                final JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);

                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }

        // Plain properties also feed the string indexer, so with one computed key the indexer
        // covers every property type.
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
        }
      } else if (property instanceof JSSpreadExpression) {
        JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
        if (spreadType != null) {
          // Spreading any makes the literal any in TypeScript and a record with a string index
          // signature of any otherwise; the other members are not kept.
          if (spreadType instanceof JSAnyType) {
            JSTypeSource source = spreadType.getSource();
            if (spreadType.isTypeScript()) return spreadType;
            PsiElement sourceElement = spreadType.getSourceElement();
            if (sourceElement == null) {
              sourceElement = property;
            }
            return new JSRecordTypeImpl(source,
                          Collections.singletonList(
                              new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE),
                                         spreadType,
                                         JSRecordMemberSourceFactory.createSource(sourceElement),
                                         false)
                          ));
          }
          // Only concrete record types are merged member by member; others are kept whole for the
          // intersection.
          if (!JSTypeUtils.hasForeignGenericParameter(spreadType) && !(spreadType instanceof JSEvaluableOnlyType)) {
            for (JSRecordType.TypeMember member : spreadType.asRecordType().getTypeMembers()) {
              if (member instanceof JSRecordType.PropertySignature) {
                propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(), member);
              }
              else {
                nonPropertyMembers.add(member);
              }
            }
          } else {
            unexpandedTypes.add(spreadType);
          }
        }
      }
    }

    // Indexers are added only when some key was computed.
    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      nonPropertyMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                             JSCompositeTypeImpl.optimizeTypeIfComposite(
                                 new JSCompositeTypeImpl(typeSource, syntheticStringIndexerTypes)),
                             (PsiElement)null,
                             true
      ));
    }

    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      nonPropertyMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                             JSCompositeTypeImpl.optimizeTypeIfComposite(
                                 new JSCompositeTypeImpl(typeSource, syntheticNumericIndexerTypes)),
                             (PsiElement)null,
                             true
      ));
    }

    JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(typeSource,
                                          ContainerUtil.concat(nonPropertyMembers,
                                                    new ArrayList<>(propertyMembers.values())));
    // Without unexpanded spreads the literal type is final; otherwise it joins the intersection
    // when it has members.
    if (unexpandedTypes.size() == 0) return literalType;
    if (literalType.hasMembers()) unexpandedTypes.add(literalType);
    return JSIntersectionTypeImpl.getIntersectionType(unexpandedTypes, typeSource, true);
  }

  /**
   * Property type wrapped so it widens by the expected type of the property; null when the
   * property has no type.
   */
  @Nullable
  private static JSType getWidenedPropertyType(@NotNull JSProperty property) {
    JSType type = property.getJSType();
    if (type == null) {
      return null;
    } else {
      return new JSWidenType(type, new JSWidenType.ExpectedTypeWidening(property));
    }
  }

  /**
   * Member signature for one property. The name comes from the property or its computed key text;
   * types are computed only on request, and accessors are reduced to their value type. A computed
   * key with no name and no reference-name expression gives null.
   */
  @Nullable
  private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull final JSProperty property,
                                        boolean evaluatePropertyTypes) {
    String name = property.getName();

    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
    }

    if (name == null && !(property instanceof JSComputedPropertyNameOwner)) return null;

    JSType type = null;

    if (evaluatePropertyTypes) {
      if (property instanceof ES6FunctionProperty) {
        type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
      }
      else {
        JSType propType = property.getJSType();
        type = propType;

        if (DialectDetector.isTypeScript(property)) {
          type = widenExpressionTypeByContextualType(propType, property);
        }
        else if (type == null) {
          type = getExpressionTypeInContext(property.getValue());
        }
      }
    }

    // Runs even when no type was computed, so accessors without a type become any.
    type = modifyTypeIfAccessor(property, type);

    if (name == null) {
      ES6ComputedName propertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
      String referenceName = propertyName == null ? null : propertyName.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
            referenceName,
            type,
            false,
            property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst(),
            JSRecordMemberSourceFactory.createSource(property)
        );
      } else {
        return null;
      }
    }

    return new JSRecordTypeImpl.PropertySignatureImpl(
     name,
     type,
     false,
     property instanceof JSConstStatusOwner && ((JSConstStatusOwner)property).isConst(),
     property
    );
  }

  /**
   * A getter gives its return type, a setter its first parameter type; an accessor whose type is
   * not a function type, or a setter without parameters, gives any.
   */
  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull JSProperty property, @Nullable JSType type) {
    boolean isGetter = property.isGetProperty();
    boolean isSetter = property.isSetProperty();
    if (!isGetter && !isSetter) {
      return type;
    }
    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }

      final List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
      if (parameters.size() >= 1) {
        return parameters.get(0).getSimpleType();
      }
    }
    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
  }

  /**
   * Adds a definition's declared type, plus framework alias types for exports assigned from a
   * reference; a strict declared type ends here. Otherwise a function initializer with pending
   * elements is evaluated as a call, the initializer is evaluated unless the type is already
   * guessed or the target is not an export namespace, and an explicitly declared namespace is
   * added.
   */
  protected void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();
    if (jsType != null) {
      addType(jsType, psiElement);
      if (jsType instanceof JSReferenceType && CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        String referencedName = ((JSReferenceType)jsType).getReferencedName();
        JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);
        for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
          JSType type = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);
          if (type != null) {
            addType(type, psiElement);
          }
        }
      }
      if (jsType.getSource().isStrict()) {
        return;
      }
    }

    final JSExpression initializer = psiElement.getInitializerOrStub();
    final JSFunctionExpression functionExpression =
        initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
    // Only with pending call or new elements can the function yield a return or instance type.
    final boolean canHaveType = functionExpression != null && !myContext.isJSElementsToApplyEmpty();

    if (canHaveType && processFunction(functionExpression)) {
      return;
    }

    final boolean evaluateInitializer =
        !myContext.isTypeGuessed() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));

    if (evaluateInitializer) {
      boolean initializerProcessed = false;
      if (isAstAccessAllowed(psiElement)) {
        // The rightmost operand of a chained assignment is evaluated, so a = b = expr uses expr.
        final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
        if (expr != null) {
          evaluateTypes(expr);
          initializerProcessed = true;
        }
      } else if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
      // Without an evaluated initializer the initializer reference text is resolved locally
      // instead.
      if (!initializerProcessed) {
        tryAddTypeFromInitializerReference(psiElement);
      }
    }

    final JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, true);
    boolean explicitType = false;
    if (psiElement.isNamespaceExplicitlyDeclared() && providedNs != null) {
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      // A namespace tag in the doc comment makes the namespace explicit, signalled through the
      // marker source.
      explicitType = comment != null && comment.hasNamespaceTag();
      addNamespace(providedNs, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }

    // Nothing was found at all, so the definition is marked unknown.
    if (!canHaveType && jsType == null && !explicitType) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

  }

  /**
   * Resolves the initializer text of a definition, property, variable or export assignment locally
   * and adds the named element it finds under the guard. Quoted strings are literals, not
   * references, and are skipped.
   */
  protected boolean tryAddTypeFromInitializerReference(@NotNull final PsiElement resolveResult) {
    final String initializerReference;
    if (resolveResult instanceof JSDefinitionExpression) {
      initializerReference = ((JSDefinitionExpression)resolveResult).getInitializerReference();
    }
    else if (resolveResult instanceof JSProperty) {
      initializerReference = ((JSProperty)resolveResult).getInitializerReference();
    }
    else if (resolveResult instanceof JSVariable) {
      initializerReference = ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText();
    }
    else if (resolveResult instanceof JSExportAssignment) {
      initializerReference = ((JSExportAssignment)resolveResult).getInitializerReference();
    }
    else {
      initializerReference = null;
    }
    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
      if (localResolve instanceof JSNamedElement) {
        processItem(localResolve, (Computable<Void>)() -> {
          addTypeFromResolveResult(localResolve);
          return null;
        });
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * The expected-type kind forwarded to contextual lookups, following the overload mode of this
   * evaluation.
   */
  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
  }

  /**
   * Adds the type of lOperand for the whole expression, or marks it unknown.
   */
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    final JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    } else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Runs the computable unless an evaluation with the same element, mode and callback class is
   * already on the stack; the callback class makes different call sites distinct keys.
   */
  @Nullable
  protected <T> T processItem(@NotNull PsiElement element, @NotNull Computable<T> computable) {
    final JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), computable.getClass());
    return ourRecursionGuard.doPreventingRecursion(node, false, computable);
  }

  /**
   * Same guard as processItem but always keyed with the non-contextual flag.
   */
  public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull final Computable<?> runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  /**
   * With a property element on top, the resolved element is searched for that property; a file
   * under a wrap-in-promise element, as for a dynamic import, becomes its module type; otherwise
   * the processor receives the element with the current context.
   */
  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    final JSApplyContextElement jsElement = myContext.peekJSElementToApply();
    if (jsElement instanceof JSApplyPropertyElement) {
      // the popped top element is the destructured property to apply
      myContext.processWithoutTopJSElementToApply(contextElement -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)contextElement));
    }
    else {
      if (resolve instanceof JSFile && jsElement instanceof JSWrapInPromiseTypeElement) {
        addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
        return;
      }
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }

  }

   /**
    * Processes the declarations named after the property inside resolve, each under the guard;
    * elements that are not named JS elements pass through unfiltered. The processed expression, or
    * resolve itself, is the place.
    */
   private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull final PsiElement resolve,
                                     @NotNull JSApplyPropertyElement property) {
    final String name = property.getName();
    final JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
        if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          JSTypeEvaluator.processWithEvaluationGuard(element, () -> {
            JSTypeEvaluator.this.addTypeFromResolveResult(element);
            return null;
          });
        }
        return true;
      }
    };
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) place = resolve;
    return QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  /**
   * Runs the computable under the recursion guard and returns the complexity tracker's result.
   */
  private boolean evaluateWithComplexityCheck(@NotNull final PsiElement element, @NotNull final Computable<?> computable) {
    return getComplexityTracker().runTask(() -> {
      processItem(element, computable);
      return true;
    });
  }

  @NotNull
  private static JSEvaluatorComplexityTracker getComplexityTracker() { return ourComplexityTracker.get(); }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  /**
   * AST access needs the context's permission and, unless allowed explicitly, an element from the
   * current file.
   */
  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  private boolean applyDestructuringPropertyFromContext(PsiElement resolve, JSApplyContextElement peek) {
    // collect type now for property
    return applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek);
  }

  private static boolean hasInitializerOrTypeOrParameter(final JSInitializerOwner e) {
    return e.hasOwnInitializer()
           || e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null
           || e instanceof JSParameterListElement;
  }

  private static boolean hasTypeElement(final JSInitializerOwner owner) {
    return owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;
  }

  /**
   * Return type of a function reached through a call or new element. For new, void, undefined and
   * primitive return types are replaced by the constructed instance: a void constructor gives its
   * instance type, Foo | undefined gives the instance type combined with Foo, and no return type
   * at all gives the instance type. Generics are resolved against the call site before the type is
   * added.
   */
  private boolean processFunctionInContext(final JSFunction function, final JSApplyContextElement pop) {
    JSExpression methodExpression = null;
    final boolean isNewCall = pop instanceof JSApplyInstanceContextElement;
    if (pop instanceof JSApplyCallElement) {
      methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
    }
    else if (pop instanceof JSApplyInstanceContextElement) {
      final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
      methodExpression = newExpression != null ? newExpression.getMethodExpression():null;
    }
    // The return type in the context of the processed reference.
    JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

    if (isNewCall) {
      JSType typeFromConstructorName = getTypeFromConstructorName(function);
      if (typeFromConstructorName == null) {
        typeFromConstructorName = JSAnyType.get(function, false);
      }
      List<JSType> types =
        jsType instanceof JSUnionType ? ((JSUnionType)jsType).getTypes() : Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);

      // a constructor returning void, undefined or a primitive yields the constructed instance instead
      List<JSType> newTypes = ContainerUtil.filter(
        types,
        t -> !(t instanceof JSVoidType) && !(t instanceof JSUndefinedType) &&
             !(t instanceof JSPrimitiveType && ((JSPrimitiveType)t).isPrimitive())
      );
      if (newTypes.size() < types.size()) newTypes.add(0, typeFromConstructorName);
      jsType =
        JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
    }

    // Plain calls of functions in the jQuery namespace also add the jQuery type.
    if (!isNewCall) {
      final JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
      if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) addJQueryType(function);
    }

    boolean hasSomeTypeInner = false;

    if (jsType != null) {
      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
      addType(jsType, null, true);
      hasSomeTypeInner = true;
    }
    return hasSomeTypeInner;
  }

  private static JSStringLiteralTypeImpl createStringLiteralType(JSTypeSource typeSource, String text) {
    return new JSStringLiteralTypeImpl(text, false, typeSource);
  }

  /**
   * Key for the recursion guard and cache: equal only when element, contextual flag and provider
   * class are all equal.
   */
  public static class JSEvaluationKey {
    public final PsiElement myElement;
    public final boolean myIsContextualOverloadEvaluation;
    public final Class myProviderClass;

    public JSEvaluationKey(@NotNull PsiElement element, boolean isContextualOverloadEvaluation, @NotNull Class providerClass) {
      myElement = element;
      myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
      myProviderClass = providerClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JSEvaluationKey key = (JSEvaluationKey)o;

      if (!myElement.equals(key.myElement)) return false;
      if (myIsContextualOverloadEvaluation != key.myIsContextualOverloadEvaluation) return false;
      return myProviderClass.equals(key.myProviderClass);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myElement, myIsContextualOverloadEvaluation, myProviderClass);
    }
  }
}
