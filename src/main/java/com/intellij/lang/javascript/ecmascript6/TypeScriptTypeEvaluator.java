/*
 * Gives TypeScript-specific types to JavaScript/TypeScript expressions by overriding the hooks of
 * the ES6 type evaluator. Each hook either handles a TypeScript construct itself and reports the
 * result through the inherited addType, or passes the work to the superclass. The TypeScript-only
 * constructs include property, call and index signatures, namespaces, import-equals statements,
 * casts, non-null assertions and generic this/super. Many hooks first test
 * DialectDetector.isTypeScript, so plain JavaScript keeps the inherited behaviour. Shared
 * evaluation state comes from the inherited myContext (the processed reference expression, the
 * stack of elements to apply, the target file) and myTypeProcessor. The tsconfig options
 * strictNullChecks and noImplicitThis change how logical operators and this are typed.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6TypeEvaluator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNotNullExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformer;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Name of the generic marker type whose single type argument doExtractThisType returns as the
   * this type for an object literal; it is compared against the full qualified name of the
   * generic's base type.
   */
  private static final String THIS_TYPE_NAME = "ThisType";

  /**
   * @deprecated Use #TypeScriptTypeEvaluator(JSEvaluateContext, JSTypeProcessor, JSTypeEvaluationHelper)
   */
  @Deprecated
  public TypeScriptTypeEvaluator(@NotNull final JSEvaluateContext context, @NotNull final JSTypeProcessor processor) {
    super(context, processor);
  }

  /**
   * Preferred constructor; the evaluation helper is handed to the ES6 evaluator together with the
   * context and processor.
   */
  public TypeScriptTypeEvaluator(@NotNull final JSEvaluateContext context,
                                 @NotNull final JSTypeProcessor processor,
                                 @NotNull final JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Maps a primitive type to the falsy literal of the same kind, which is what a value of that
   * type can be when a && test fails: string becomes the empty string literal, number 0, bigint
   * 0n, boolean false. Literal types that are not falsy (for example the literal 1) and
   * non-primitive types give null, meaning that part cannot be the falsy outcome.
   */
  @Nullable
  private static JSType toFalsy(@Nullable JSType type, JSTypeSource source) {
    // A type that JSTypeCastUtil already reports as falsy is kept unchanged, so it is not rebuilt
    // as a new literal.
    if(JSTypeCastUtil.isFalsy(type)) return type;
    if(type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
      return new JSStringLiteralTypeImpl("", false, source);
    }
    if(type instanceof JSNumberType && !(type instanceof JSNumberLiteralTypeImpl)) {
      return new JSNumberLiteralTypeImpl(0, false, source, "0");
    }
    if(type instanceof JSBigIntType && !(type instanceof JSBigIntLiteralTypeImpl)) {
      return new JSBigIntLiteralTypeImpl(BigInteger.ZERO, false, source, "0n");
    }
    if(type instanceof JSBooleanType && !(type instanceof JSBooleanLiteralTypeImpl)) {
      return new JSBooleanLiteralTypeImpl(false, false, source);
    }
    return null;
  }

  /**
   * Computes what the left operand can contribute to the result of a && expression. The type is
   * expanded and optimized first so nested unions are flattened, then each union member goes
   * through toFalsy and the surviving members are joined into one composite. Example: string |
   * number | SomeObject gives the composite of the empty string literal and 0. A union with no
   * member that can be falsy gives null, so nothing from the left side is added.
   */
  @Nullable
  private static JSType toFalsyTypeAfterAndOperator(@Nullable JSType type, JSTypeSource source) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type instanceof JSUnionType) {
      List<JSType> allFalsy = new ArrayList<>();
      for (JSType part : ((JSUnionType) type).getTypes()) {
        JSType falsy = toFalsy(part, source);
        if (falsy != null) {
          allFalsy.add(falsy);
        }
      }
      return allFalsy.isEmpty() ? null : new JSCompositeTypeImpl(source, allFalsy);
    }
    return toFalsy(type, source);
  }

  @Override
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression,
                                  @Nullable final JSType _lProcType,
                                  @Nullable final JSType _rProcType) {
    // Null and undefined are removed from composite operands before the inherited + rules run, so
    // an operand typed string | undefined is seen as string.
    super.evaluatePlusType(binaryExpression,
                           JSCompositeTypeImpl.optimizeTypeIfComposite(_lProcType,
                                                                       JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED),
                           JSCompositeTypeImpl.optimizeTypeIfComposite(_rProcType,
                                                                       JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED));
  }

  /**
   * Types ||, ?? and && expressions from operand types that are already evaluated; either operand
   * type may be null when it could not be determined.
   */
  @Override
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    boolean isTypeScript = DialectDetector.isTypeScript(rawqualifier);
    boolean strictNullChecks = isTypeScript && TypeScriptConfigUtil.strictNullChecks(rawqualifier);

    // Under strictNullChecks the left type is narrowed to the part that can actually flow out of
    // the operator: for || only truthy parts, for ?? only non-nullish parts, for && only falsy
    // parts.
    if (strictNullChecks) {
      if (sign == JSTokenTypes.OROR) {
        lProcType = JSCompositeTypeImpl.optimizeTypeIfComposite(
          lProcType,
          JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY);
      } else if (sign == JSTokenTypes.QUEST_QUEST) {
        lProcType = JSCompositeTypeImpl.optimizeTypeIfComposite(
          lProcType,
          JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
      } else if(sign == JSTokenTypes.ANDAND) {
        // The falsy result may be null, for example when the left side is an object type; then
        // only the right side contributes below.
        lProcType = toFalsyTypeAfterAndOperator(lProcType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
      }
    }

    // For || and ?? in TypeScript, when both sides have a type they merge into the single type
    // chosen by getBestChoiceType instead of being reported separately.
    if (isTypeScript && lProcType != null && rProcType != null && (sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST)) {
      JSType common = TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier);
      addType(common, rawqualifier);
    } else {
      // Otherwise the left type is reported for || and ??, for non-TypeScript code, or under
      // strictNullChecks, where && has already narrowed it to its falsy parts. For a TypeScript &&
      // without strictNullChecks, only the right operand's type is reported.
      if (lProcType != null && (sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || !isTypeScript || strictNullChecks)) {
        addType(lProcType, rawqualifier);
      }

      if (rProcType != null) addType(rProcType, rawqualifier);
    }

    // When neither side has a type, including when the && narrowing left nothing, the expression
    // is marked as unknown on the processor instead of producing no result at all.
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Handles resolve targets that exist only in TypeScript. Returning true means the element was
   * consumed here; otherwise the superclass decides. An index signature is claimed only while a
   * reference expression is being processed, and falls through to the superclass when there is
   * none.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)resolveResult;
      JSTypeDeclaration propertyType = propertySignature.getTypeDeclaration();

      // A property signature whose type declaration is a function is processed like a function, so
      // its full signature is contributed rather than a plain value type.
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null) {
        JSType jsType = propertySignature.getJSType();
        addType(jsType, resolveResult);
      }

      // A property signature without a type declaration is still claimed, so nothing at all is
      // added for it.
      return true;
    } else if (resolveResult instanceof TypeScriptModule) {
      addTypeFromModule((TypeScriptModule)resolveResult);
      return true;
    } else if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement((TypeScriptImportStatement)resolveResult);
      return true;
    } else if (resolveResult instanceof TypeScriptIndexSignature) {
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
        addType(type, resolveResult);
        return true;
      }
    } else if (resolveResult instanceof TypeScriptCallSignature) {
      // A call signature adds its return type only when the top of the apply stack matches its
      // kind. A construct signature (with new) needs an instance context that carries a new
      // expression, and a plain call signature needs a pending call. Otherwise the signature is
      // claimed but contributes nothing.
      JSApplyContextElement peek = myContext.peekJSElementToApply();
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)resolveResult;
      if (callSignature.hasNew() ? peek instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)peek).getNewExpression() != null:
          peek instanceof JSApplyCallElement) {
        // The return type is added while the top apply element is taken off the stack, since that
        // call or new is the one this signature answers.
        myContext.processWithoutTopJSElementToApply((Runnable)() -> addType(callSignature.getReturnType(), resolveResult, true));
      }

      return true;
    } else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module named by a global module export declaration is handled like an external module
      // reference result.
      for (PsiElement element : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }

      return true;
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * A shorthand ambient module, which is declared without a body, gives the any type. Any other
   * module becomes a static named type.
   */
  private void addTypeFromModule(final TypeScriptModule resolveResult) {
    if (resolveResult.isShorthandAmbientModule()) {
      final JSType suggestedType = JSAnyType.get(resolveResult, true);
      addType(suggestedType, resolveResult);
      return;
    } else {
      addTypeFromLocalModule(resolveResult);
    }
  }

  /**
   * Adds the static-side named type for the module's name, with its type source built from the
   * module's context element. A module whose name is null or empty adds nothing.
   */
  private void addTypeFromLocalModule(@NotNull final TypeScriptModule resolveResult) {
    final String name = resolveResult.getName();
    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getContext(), true);
      final JSType suggestedType = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
      addType(suggestedType, resolveResult);
    }
  }

  /**
   * For import-equals statements, an internal entity-name reference resolves to namespaces or
   * other declarations, and an external module reference resolves to modules. All of this work
   * runs inside processItem for this statement.
   */
  private void addTypeFromImportStatement(final TypeScriptImportStatement resolveResult) {
    processItem(
      resolveResult,
      () -> {
        TypeScriptEntityName internalModuleReference = resolveResult.getInternalModuleReference();
        TypeScriptExternalModuleReference tsExternalModuleReference = resolveResult.getExternalModuleReference();

        if (internalModuleReference != null) {
          // All targets of a multi-resolve are kept, because an entity name can resolve to several
          // merged declarations.
          Collection<PsiElement> elements = JSResolveResult.toElements(internalModuleReference.multiResolve(false));
          addTypeFromInternalModules(elements);
        } else if (tsExternalModuleReference != null) {
          Collection<PsiElement> elements = tsExternalModuleReference.multiResolve();
          for (PsiElement element : elements) {
            addTypeFromExternalModuleReferenceResolveResult(element);
          }
        }

        return null;
      }
    );
  }

  /**
   * A single target is handled like any resolve result. With several targets, only the first
   * module among them becomes a named type, so several modules yield one named type. The remaining
   * non-module elements, such as a class or function declared with the same name, are then added
   * as ordinary resolve results. An empty collection adds nothing.
   */
  private void addTypeFromInternalModules(Collection<PsiElement> elements) {
    if (elements.isEmpty()) return;

    if (elements.size() == 1) {
      final PsiElement item = ContainerUtil.getFirstItem(elements);
      assert item != null;

      addTypeFromResolveResult(item);
    } else {
      // With several targets, nothing is added unless a reference expression is currently being
      // evaluated.
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression == null) return;

      List<TypeScriptModule> modules = elements.stream()
        .filter(TypeScriptModule.class::isInstance)
        .map(TypeScriptModule.class::cast)
        .collect(Collectors.toList());

      if (!modules.isEmpty()) {
        TypeScriptModule module = ContainerUtil.getFirstItem(modules);
        assert module != null;
        addTypeFromLocalModule(module);
      }

      for (PsiElement element : elements) {
        if (!(element instanceof TypeScriptModule)) {
          addTypeFromResolveResult(element);
        }
      }
    }
  }

  /**
   * An enum member gets an enum literal type that is marked as allowed to widen. Fields that are
   * not enum members keep the given type unchanged.
   */
  @Override
  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType type, @NotNull JSFieldVariable jsVariable) {
    if (jsVariable instanceof TypeScriptEnumField) {
      return JSNamedTypeFactory.createEnumLiteralType(type, jsVariable).copyWithAllowWidening(true);
    }

    return type;
  }

  /**
   * After the inherited variable handling, a variable initialized by a call through a reference
   * also goes through the require handling. This happens only where reading the AST of that
   * variable is allowed.
   */
  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    super.addTypeFromVariableResolveResult(jsVariable);

    if (jsVariable instanceof JSVariable && isAstAccessAllowed(jsVariable)) {
      processRequireCallInitializer((JSVariable)jsVariable);
    }
  }

  /**
   * For an instance this inside a generic class, the type is the class's this type applied to its
   * own type parameters; for example, this in class Box<T> becomes Box's this type with argument
   * T. Static contexts, classes without type parameters, and classes without a qualified name use
   * the inherited handling.
   */
  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();

    TypeScriptTypeParameter[] parametersForOwner;

    // The type parameters are looked up only after the name is known to be non-null, because &&
    // short-circuits. The array is kept for use in the branch body.
    if (name != null &&
        (parametersForOwner = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass)).length > 0 &&
        staticOrInstance == JSContext.INSTANCE) {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
      List<JSType> types = TypeScriptGenericTypesEvaluator.buildGenericParameters(parametersForOwner);
      JSType thisType = createTypeForThisExpression(JSContext.INSTANCE, jsClass, classNameSource);
      addType(new JSGenericTypeImpl(source, thisType, types), jsClass);
    } else {
      super.processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    }
  }

  /**
   * In TypeScript, this is represented by a generic this type that wraps the class's named type,
   * on the static or instance side as requested; substituteThisType later rebinds these wrappers.
   * Other dialects use the inherited type.
   */
  @Override
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull final JSContext staticOrInstance,
                                               @NotNull final JSClass jsClass,
                                               @NotNull final JSTypeSource typeSource) {
    if (!DialectDetector.isTypeScript(jsClass)) {
      return super.createTypeForThisExpression(staticOrInstance, jsClass, typeSource);
    }
    String name = jsClass.getQualifiedName();
    // A TypeScript class without a qualified name is logged as an error and typed as any instead
    // of throwing.
    if (name == null) {
      Logger.getInstance(TypeScriptTypeEvaluator.class).error(new IllegalArgumentException("name can't be null"));
      return JSAnyType.get(typeSource);
    }

    return new TypeScriptGenericThisTypeImpl(typeSource, JSNamedTypeFactory.createType(name, typeSource, staticOrInstance));
  }

  /**
   * Only an initializer that is a call through a reference, such as require(...) or a.b(...), is
   * passed on. processRequireMethodCall decides whether it is a require call, and it is also told
   * whether the variable is in TypeScript.
   */
  private void processRequireCallInitializer(@NotNull JSVariable jsVariable) {
    JSExpression initializer = jsVariable.getInitializerOrStub();

    if (initializer instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression)initializer;
      JSExpression methodExpression = callExpression.getMethodExpression();

      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall((JSCallExpression)initializer, (JSReferenceExpression)methodExpression, DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  /**
   * A module with an export = assignment is typed by what that assignment names. Without one, the
   * ES6 export handling applies, and only that path uses fromRequire.
   */
  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement moduleCandidate, boolean fromRequire) {
    final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(moduleCandidate);
    if (exportAssignment != null) {
      evaluateExportAssignment(exportAssignment);
    } else {
      super.addTypeFromExternalModuleReferenceResolveResult(moduleCandidate, fromRequire);
    }
  }

  /**
   * An export = assignment that names an identifier resolves the name locally with merged results,
   * so every declaration sharing that name contributes; for example, a class and a namespace of
   * one name both add types. The inherited evaluation runs only when nothing resolves or when
   * there is no plain reference.
   */
  @Override
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      String reference = ((TypeScriptExportAssignment)assignment).getInitializerReference();
      if (reference != null) {
        List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);
        for (PsiElement element : elements) {
          addTypeFromResolveResult(element);
        }

        if (!elements.isEmpty()) {
          return;
        }
      }
    }

    super.evaluateExportAssignment(assignment);
  }

  /**
   * Handles casts and non-null assertions. A const assertion keeps the type of its inner
   * expression; other casts take the written type. A cast with no written type falls through to
   * the superclass.
   */
  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawQualifier) {
    if (rawQualifier instanceof TypeScriptCastExpression) {
      TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();

      if (((TypeScriptCastExpression)rawQualifier).isConstCast()) {
        addType(getExpressionTypeInContext(((TypeScriptCastExpression)rawQualifier).getExpression()), rawQualifier);
        return true;
      }

      if (typeScriptType != null) {
        JSType type = typeScriptType.getJSType();
        addType(type, rawQualifier);
        return true;
      }
    } else if (rawQualifier instanceof TypeScriptNotNullExpression) {
      // x! removes null and undefined. The inner type is expanded first so that the composite
      // optimization can see its parts; for example, string | null | undefined becomes string.
      final JSExpression expression = ((TypeScriptNotNullExpression)rawQualifier).getExpression();

      JSType type = getExpressionTypeInContext(expression);
      type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
      addType(
        JSCompositeTypeImpl.optimizeTypeIfComposite(
          type,
          JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED), rawQualifier);
      return true;
    }

    return super.evaluateDialectSpecificTypes(rawQualifier);
  }

  /**
   * For TypeScript classes, the class's static-side type is added in place of the inherited
   * qualified-name handling. The element it is reported against is chosen by
   * getSourceForTypeContext.
   */
  @Override
  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    if (!DialectDetector.isTypeScript(resolveResult)) {
      super.addTypeFromClassWithQName(resolveResult);
      return;
    }

    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

    addType(resolveResult.getStaticJSType(), source);
  }

  /**
   * Uses the reference being evaluated as the source element when the resolved element lives in
   * the file under evaluation, and the resolved element itself otherwise. When there is no
   * processed expression, the resolved element is used.
   */
  private PsiElement getSourceForTypeContext(PsiElement resolveResult, JSReferenceExpression processedExpression) {
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile) ? processedExpression : resolveResult;
  }

  /**
   * A resolved import that is a namespace gives its static named type. An export default whose
   * stub-safe element is an interface is resolved as that interface. All other cases use the ES6
   * handling.
   */
  @Override
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement);
    } else if (referencedElement instanceof ES6ExportDefaultAssignment) {
      final JSElement element = ((ES6ExportDefaultAssignment)referencedElement).getStubSafeElement();

      if (element instanceof TypeScriptInterfaceClass) {
        addTypeFromResolveResult(element);
      } else {
        super.addTypeFromResolvedImport(referencedElement);
      }
    } else {
      super.addTypeFromResolvedImport(referencedElement);
    }
  }

  /**
   * Computes the element types read from type by rawqualifier. Arrays, a null type and unions that
   * are not strict TypeScript unions keep the inherited logic. The result can be empty but is
   * never null.
   */
  @NotNull
  @Override
  public List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    if (type instanceof JSArrayType || type == null || (type instanceof JSUnionType && !JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionType)type))) {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }

    // For obj[key] on a type with members, a literal or symbol key picks the matching property.
    // Failing that, the string or numeric indexer whose parameter type accepts the key's type is
    // used. Failing both, the result is any.
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      JSRecordType recordType = type.asRecordType();
      // A record type with no members gives this path nothing to look up, so the inherited logic
      // handles it.
      if (!recordType.hasMembers()) return super.getComponentTypeFromProcessor(rawqualifier, type);

      JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      String propertyName = null;

      if (indexExpression instanceof JSLiteralExpression) {
        String value = ((JSLiteralExpression)indexExpression).getStringValue();
        if (value != null) {
          propertyName = value;
        }
      }

      final boolean isSymbolRef = JSPsiImplUtils.isSymbolRef(indexExpression);
      if (isSymbolRef) {
        // Symbol keys are looked up under their bracketed source text, for example
        // [Symbol.iterator], which overrides any literal name found above.
        propertyName = "[" + indexExpression.getText() + "]";
      }

      if (propertyName != null) {
        final JSRecordType.PropertySignature member = recordType.findPropertySignature(propertyName);
        if (member != null) {
          return Collections.singletonList(member.getJSType());
        }
      }

      List<JSRecordType.IndexSignature> indexSignatures = new ArrayList<>();
      // The string indexer is tried before the numeric one, so a key type assignable to both gets
      // the string indexer's member type.
      ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING));
      ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC));

      if (!indexSignatures.isEmpty()) {
        // An index expression that is missing or has no type cannot be matched against indexers
        // and ends in any.
        JSType expressionTypeType = indexExpression != null ? getExpressionTypeInContext(indexExpression) : null;
        if (expressionTypeType != null) {
          ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(indexExpression);
          for (JSRecordType.IndexSignature signature : indexSignatures) {
            if (JSResolveUtil.isAssignableJSType(signature.getMemberParameterType(), expressionTypeType, processingContext)) {
              return Collections.singletonList(signature.getMemberType());
            }
          }
        }
      }

      // When no property or indexer matched, the access is typed as any rather than having no
      // type.
      return Collections.singletonList(JSAnyType.get(rawqualifier, false));
    }

    // For expressions that are not indexed accesses, the composite-expanding lookup runs first,
    // then the numeric indexer; with neither, an empty list is returned.
    List<JSType> candidates = getComponentTypeWithExpandingComposite(rawqualifier, type);
    if (!candidates.isEmpty()) {
      return candidates;
    }

    JSRecordType recordType = type.asRecordType();
    JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
    return indexer == null ? ContainerUtil.emptyList() : Collections.singletonList(indexer.getMemberType());
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // In TypeScript, an XML/JSX literal is typed as any instead of by the inherited literal rules.
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpression) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
      return;
    }

    super.addTypeFromLiteralExpression(rawqualifier);
  }

  /**
   * In TypeScript, obj[key] is usually represented lazily as an indexed-access type over the
   * qualifier type and the key type. A numeric key is the exception: when the array lookup yields
   * exactly one element type with a strict source, that type is returned directly.
   */
  @Override
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    if (!DialectDetector.isTypeScript(rawqualifier)) {
      return super.getIndexedPropertyAccessType(rawqualifier);
    }


    JSExpression qualifier = rawqualifier.getQualifier();
    JSType qualifierTypeType = getExpressionTypeInContext(qualifier);

    final JSExpression indexExpression = rawqualifier.getIndexExpression();
    JSType indexExpressionType = getExpressionTypeInContext(indexExpression);

    // Symbol keys, and a qualifier or key without a type, skip the indexed-access type and use the
    // inherited evaluation.
    if (qualifierTypeType != null && indexExpressionType != null && !JSPsiImplUtils.isSymbolRef(indexExpression)) {
      if(indexExpressionType instanceof JSNumberType) {
        List<JSType> results = getComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());

        if(results.size() == 1) {
          final JSType type = results.get(0);

          if (type.isSourceStrict()) {
            return type;
          }
        }
      }

      return new TypeScriptIndexedAccessJSTypeImpl(qualifierTypeType, indexExpressionType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }

    return super.getIndexedPropertyAccessType(rawqualifier);
  }

  /**
   * When a qualifier resolves to several results that include namespaces, module augmentations are
   * dropped and only the first namespace per qualified name is kept. This keeps merged
   * declarations of one namespace from being evaluated repeatedly. Non-module results stay in
   * their original order. A single result is never filtered.
   */
  @Override
  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);

    boolean hasModules = false;

    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break;
      }
    }

    if (hasModules && resolveResult.length > 1) {
      List<ResolveResult> newResults = new ArrayList<>(resolveResult.length);
      Set<String> visitedQualifiers = new HashSet<>();

      for (ResolveResult result : resolveResult) {
        final PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        } else {
          final TypeScriptModule module = (TypeScriptModule)element;
          if (!module.isAugmentation()) {
            if (visitedQualifiers.add(module.getQualifiedName())) {
              newResults.add(result);
            }
          }
        }
      }

      // The original array is returned unchanged when nothing was removed.
      return newResults.size() == resolveResult.length ? resolveResult : newResults.toArray(ResolveResult.EMPTY_ARRAY);
    }

    return resolveResult;
  }

  /**
   * An array literal is first typed as a tuple with one entry per element, with spreads handled by
   * getTypeOrSpread. For JavaScript, a counter starting at 5 is passed to each element evaluation;
   * for TypeScript and unknown dialects, null is passed.
   */
  @Override
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    final AtomicInteger typesToEvaluateLimit = holder != null && holder.isJavaScript() ? new AtomicInteger(5) : null;

    List<JSType> types = expressions.map(expression -> getTypeOrSpread(expression, getExpressionTypeForArrayLiteral(rawQualifier, expression, holder, typesToEvaluateLimit)))
      .collect(Collectors.toList());
    final JSType type = JSTupleTypeImpl.createTupleType(JSTypeSourceFactory.createTypeSource(rawQualifier, true), types, false, -1, false);
    // A literal that corresponds to a destructuring array keeps the exact tuple. So does a literal
    // evaluated during contextual overload evaluation. Otherwise the tuple is wrapped in
    // JSWidenType tied to the literal, so it can be widened later.
    if (JSDestructuringUtil.arrayLiteralCorrespondsToDestructuringArray(rawQualifier)) {
      return type;
    }

    if (isContextualOverloadEvaluation()) {
      return type;
    }

    return new JSWidenType(type, rawQualifier);
  }

  @NotNull
  @Override
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression rawqualifier,
                                                    @Nullable JSExpression expression,
                                                    @Nullable DialectOptionHolder holder, @Nullable AtomicInteger typesToEvaluateLimit) {
    // Adds a fallback for elements whose type cannot be determined.
    JSType expressionType = super.getExpressionTypeForArrayLiteral(rawqualifier, expression, holder, typesToEvaluateLimit);

    // An element with no type gets the type from createNullType, so the tuple still has an entry
    // for every element.
    if (expressionType == null) {
      expressionType = createNullType(rawqualifier);
    }

    return expressionType;
  }

  @Override
  protected JSType widenExpressionTypeByContextualType(@Nullable JSType exprType,
                                                       @NotNull PsiElement contextualOwner) {
    // A null type, and any type seen during contextual overload evaluation, is returned unchanged.
    if (exprType == null || isContextualOverloadEvaluation()) return exprType;

    // Lazily evaluated types, literal types, and composites containing a literal are wrapped in
    // JSWidenType tied to the contextual owner. Other types are returned as they are.
    if (exprType instanceof JSEvaluableType ||
        JSTypeUtils.isLiteralOrCompositeWithLiteralType(exprType)) {
      return new JSWidenType(exprType, contextualOwner);
    }

    return exprType;
  }

  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    // AMD module parameters are resolved only in non-TypeScript code. In TypeScript this returns
    // false without consulting the superclass.
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    // Inside a TypeScript function, this comes from computeThisType. For a function expression,
    // the context element is first re-resolved from the this expression and is used only if it is
    // a TypeScript function itself. When no type results, the inherited handling runs.
    if (thisScope instanceof TypeScriptFunction) {
      PsiElement context = thisScope;
      if (thisScope instanceof JSFunctionExpression) {
        context = JSContextResolver.findContextElement(thisQualifier);
      }
      if (context instanceof TypeScriptFunction) {
        final JSType type = computeThisType((TypeScriptFunction)context);
        if (type != null) {
          addType(type, thisQualifier);
          return;
        }
      }
    }
    super.processThisQualifierInExecutionScope(thisQualifier, thisScope);
  }

  /**
   * The this type is chosen in priority order: an explicit this parameter; then, for function
   * expressions, the this type of the contextual function type; then, only under noImplicitThis,
   * the enclosing assignment target's qualifier or the enclosing object literal. Example: in
   * obj.handler = function () { this }, this gets the type of obj. Null means there is no
   * TypeScript-specific this type.
   */
  @Nullable
  public JSType computeThisType(@NotNull TypeScriptFunction function) {
    JSType explicitThisType = function.getExplicitThisType();
    if (explicitThisType != null) {
      return explicitThisType;
    }
    if (function instanceof JSExpression) {
      final JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)function, JSExpectedTypeKind.CONTEXTUAL);
      if (contextualType instanceof JSFunctionTypeImpl) {
        JSType thisType = ((JSFunctionTypeImpl)contextualType).getThisType();
        if (thisType != null) {
          return thisType;
        }
      }
    }

    // The assignment and object-literal rules apply only when the function is the direct context
    // child of that assignment or literal.
    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(function.getContainingFile());
    if (config != null && config.noImplicitThis()) {
      final PsiElement context = function.getContext();
      final JSAssignmentExpression parentAssignment = ObjectUtils.tryCast(context, JSAssignmentExpression.class);
      if (parentAssignment != null) {
        return computeThisTypeFromAssignment(parentAssignment);
      }
      final JSObjectLiteralExpression parentLiteral = ObjectUtils.tryCast(context, JSObjectLiteralExpression.class);
      if (parentLiteral != null) {
        return computeThisTypeFromLiteral(parentLiteral);
      }
    }

    return null;
  }

  /**
   * Only a property target qualifies: for a.b = f or a[k] = f, the qualifier a is evaluated. A
   * plain x = f has no qualifier and gives null, as does an assignment without a definition.
   */
  @Nullable
  private JSType computeThisTypeFromAssignment(@NotNull JSAssignmentExpression assignment) {
    JSDefinitionExpression definitionExpression = assignment.getDefinitionExpression();
    if (definitionExpression == null) {
      return null;
    }
    final JSExpression expression = definitionExpression.getExpression();

    final JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expression, JSReferenceExpression.class);
    final JSIndexedPropertyAccessExpression indexer = ObjectUtils.tryCast(expression, JSIndexedPropertyAccessExpression.class);

    final JSExpression qualifier = referenceExpression != null ? referenceExpression.getQualifier() :
                                   indexer != null ? indexer.getQualifier() : null;
    if (qualifier == null) {
      return null;
    }
    return getExpressionTypeInContext(qualifier);
  }

  /**
   * An object literal with a contextual type takes this from a ThisType marker inside that type,
   * or else from the contextual type itself. Without a contextual type, this is the literal's own
   * typeof type.
   */
  @Nullable
  private JSType computeThisTypeFromLiteral(@NotNull JSObjectLiteralExpression parentLiteral) {
    final JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(parentLiteral, getContextualExpectedTypeKind());
    return contextualType == null ? createTypeOfLiteralType(parentLiteral) : extractThisType(contextualType);
  }

  /**
   * Walks the expanded parts of the contextual type and stops at the first ThisType<T> found,
   * returning T; for example, Methods & ThisType<State> gives State. When no marker is found, the
   * whole contextual type is returned.
   */
  @Nullable
  private static JSType extractThisType(@Nullable JSType contextualType) {
    final Ref<JSType> thisTypeRef = Ref.create();
    JSTypeUtils.processExpandedType(type -> {
      JSType thisType = doExtractThisType(type);
      if (thisType != null) {
        thisTypeRef.set(thisType);
        return false;
      }
      return true;
    }, contextualType, false, true, true);
    return thisTypeRef.isNull() ? contextualType : thisTypeRef.get();
  }

  /**
   * Matches only a generic whose base is the named type ThisType and which has exactly one
   * argument. Anything else gives null.
   */
  @Nullable
  private static JSType doExtractThisType(@Nullable JSType type) {
    final JSGenericTypeImpl genericType = ObjectUtils.tryCast(type, JSGenericTypeImpl.class);
    if (genericType == null) {
      return null;
    }
    final JSNamedType namedType = ObjectUtils.tryCast(genericType.getType(), JSNamedType.class);
    if (namedType == null || !THIS_TYPE_NAME.equals(namedType.getQualifiedName().getQualifiedName())) {
      return null;
    }

    List<JSType> arguments = genericType.getArguments();
    if (arguments.size() != 1) {
      return null;
    }
    return arguments.get(0);
  }

  @NotNull
  private static JSCodeBasedType createTypeOfLiteralType(@NotNull JSObjectLiteralExpression parentLiteral) {
    // The flag on the type source follows whether the literal is in TypeScript code.
    return new JSTypeofTypeImpl(parentLiteral, JSTypeSourceFactory.createTypeSource(parentLiteral, DialectDetector.isTypeScript(parentLiteral)));
  }

  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable final JSClass jsClass) {
    // The TypeScript handling applies only to super in a non-interface class, outside prototype
    // and new contexts. A class with no extends list adds nothing at all.
    if (jsClass != null && !jsClass.isInterface() && !isPrototypeOrNewExpression()) {
      final JSReferenceList extendsList = jsClass.getExtendsList();
      if (extendsList == null) return;

      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      JSReferenceListMember[] members = extendsList.getMembers();

      // Only a single extends entry with type arguments is handled here, as in class A extends
      // Base<string>. Each class the entry resolves to gets Base's static type applied to those
      // arguments. An entry that resolves to no class uses the inherited logic.
      if (members.length == 1) {
        JSReferenceListMember member = ArrayUtil.getFirstElement(members);

        if (member != null) {
          Collection<JSClass> jsClasses = member.getClasses();

          if (jsClasses.isEmpty()) {
            super.processSuperQualifierExpression(rawqualifier, jsClass);
            return;
          }

          JSTypeDeclaration[] arguments = member.getTypeArguments();

          if (arguments.length > 0) {
            List<JSType> types = JSClassUtils.buildTypeArguments(member);

            for (JSClass aClass : jsClasses) {
              final JSType type = aClass.getStaticJSType();
              PsiElement source = getSourceForTypeContext(aClass, processedExpression);
              // The generic type keeps the class type's own source, while the element it is
              // reported against follows getSourceForTypeContext.
              addType(new JSGenericTypeImpl(type.getSource(), type, types), source);
            }

            return;
          }
        }
      }
    }

    super.processSuperQualifierExpression(rawqualifier, jsClass);
  }

  /**
   * Rebinds generic this types inside a member's type to the class containing the member. Types
   * with no this type, members outside a class, and classes without a qualified name are returned
   * unchanged.
   */
  @Override
  protected JSType substituteThisType(@Nullable JSType type, @Nullable JSFieldVariable jsVariable) {
    if (!JSTypeUtils.hasTypes(type, false, TypeScriptGenericThisTypeImpl.class)) {
      return type;
    }
    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    if (context == null) {
      return type;
    }

    final JSTypeSource source = type.getSource();
    String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
    if (parentType == null) {
      return type;
    }
    // The cacheable transformer goes through the whole type hierarchy, so occurrences nested in
    // unions or function types are rebound as well. A this type whose source is already the class,
    // or whose owner is already equivalent to the class's instance type, is left as is.
    return type.transformTypeHierarchy(new JSCacheableTypeTransformer(jsType -> {
      if (jsType instanceof TypeScriptGenericThisTypeImpl) {
        JSType owner = ((TypeScriptGenericThisTypeImpl)jsType).getOwnerType();
        JSTypeSource currentSource = jsType.getSource();

        if (currentSource.getSourceElement() != context && !(owner != null && owner.isEquivalentTo(parentType, null))) {
          JSTypeSource newSource = JSTypeSourceFactory.copyTypeSource(currentSource, context);
          return new TypeScriptGenericThisTypeImpl(newSource, parentType);
        }
      }

      return jsType;
    }));
  }

  @Override
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    // In TypeScript, types are not taken from inline comments, so null is returned.
    if (DialectDetector.isTypeScript(rawqualifier)) return null;
    return super.evaluateTypeFromInlineComment(rawqualifier);
  }
}
