package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.ReentrantRecursionGuard;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
    /**
     * Sentinel passed to addNamespace instead of a real element to mark a namespace declared by a
     * doc-comment namespace tag. Code receiving it can tell explicit declarations from inferred
     * ones by identity.
     */
    protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

    /**
     * Shared by every evaluator instance, so re-entering the same element with the same key
     * through any evaluator is caught.
     */
    private static final ReentrantRecursionGuard<JSEvaluationKey> ourRecursionGuard =
            new ReentrantRecursionGuard<JSEvaluationKey>("js.type.evaluator");

    protected final JSEvaluateContext myContext;
    protected final JSTypeProcessor myTypeProcessor;

    /**
     * Builds the record type for an object literal. Spreads of generic or evaluable-only types
     * cannot be expanded, so the result is then an intersection of those types and the literal's
     * own members.
     */
    @NotNull
    protected JSType getObjectLiteralType(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        // ActionScript object literals get a plain object type with no members.
        if (DialectDetector.isActionScript(expression)) return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);

        JSElement[] properties = expression.getPropertiesIncludingSpreads();
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);

        // Keyed by name, so a later property or spread member with the same name replaces an
        // earlier one, as in `{a: 1, ...{a: ""}}`.
        final Map<String, JSRecordType.TypeMember> propertyMembers = new HashMap<>();
        final ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();
        final ArrayList<JSType> syntheticStringIndexerTypes = new ArrayList<>();
        final ArrayList<JSType> syntheticNumericIndexerTypes = new ArrayList<>();
        final List<JSType> unexpandedTypes = new ArrayList<>();

        boolean hasComputedProps = false;
        // Every property's widened type is also collected for the synthetic string indexer. That
        // indexer is only emitted when some key is computed.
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

                            if (propNameValuableType instanceof JSStringType) {
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                            }

                            // A numeric key is also a valid string key, so its type goes into both
                            // indexers. `{[n]: true}` with `n: number` yields both `[k: number]:
                            // boolean` and `[k: string]: boolean`.
                            if (propNameValuableType instanceof JSNumberType) {
                                final JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);

                                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
                            }
                        }
                    }
                }

                if (!hasComputedName) {
                    ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                }
            } else if (property instanceof JSSpreadExpression) {
                JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());
                if (spreadType != null) {
                    // Spreading an `any` value makes the whole literal unknowable. Members already
                    // collected are dropped by returning here.
                    if (spreadType instanceof JSAnyType) {
                        JSTypeSource source = spreadType.getSource();
                        // A TypeScript `any` is returned as is. Otherwise the result is a record
                        // with a single string index signature of that `any` type.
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
                    // A spread whose type depends on an outer generic parameter, or that is only
                    // evaluable, cannot be listed member by member. It is kept whole for the
                    // intersection below.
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

        // Without a computed key, the explicit properties already describe the literal, so no
        // synthetic indexers are added.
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
        // With no unexpanded spreads, the literal type alone is the result.
        if (unexpandedTypes.size() == 0) return literalType;
        // An empty literal adds nothing to the intersection, so `{...t}` yields just `t`.
        if (literalType.hasMembers()) unexpandedTypes.add(literalType);
        JSType intersectionType = JSIntersectionTypeImpl.getIntersectionType(unexpandedTypes, typeSource, true);
        return intersectionType;
    }

    /**
     * Returns null when the property has no type. The result is widened against the property's
     * expected type.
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
     * Returns the record member for one property, or null when no name can be found. Types are
     * only evaluated when evaluatePropertyTypes is set; otherwise the member type stays null,
     * except for accessors, which become `any`.
     */
    @Nullable
    private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull final JSProperty property,
                                                                                boolean evaluatePropertyTypes) {
        String name = property.getName();

        // For computed keys, the text between the brackets is tried as the name.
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

                // In TypeScript the type is always widened by the contextual type, even when the
                // declared type is null. In JavaScript the value expression is evaluated only as a
                // fallback.
                if (DialectDetector.isTypeScript(property)) {
                    type = widenExpressionTypeByContextualType(propType, property);
                }
                else if (type == null) {
                    type = getExpressionTypeInContext(property.getValue());
                }
            }
        }

        type = modifyTypeIfAccessor(property, type);

        // Still unnamed, so this is a computed key. It is kept only when the key expression is a
        // plain reference, named after that reference.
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
     * For `get` properties, the function's return type. For `set` properties, the first
     * parameter's type. An accessor without a function type, or a setter without parameters,
     * becomes `any`.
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
     * Adds the types a definition expression contributes, then the initializer's type unless the
     * declared type is strict.
     */
    protected void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
        JSType jsType = psiElement.getJSType();
        if (jsType != null) {
            addType(jsType, psiElement);
            // A reference type assigned to a CommonJS exports namespace may alias a
            // framework-specific inner type. Each indexing handler can contribute one.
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
            // A strict source is final; the initializer must not add guesses to it.
            if (jsType.getSource().isStrict()) {
                return;
            }
        }

        final JSExpression initializer = psiElement.getInitializerOrStub();
        final JSFunctionExpression functionExpression =
                initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
        // A function-expression initializer is handled separately only while context elements wait
        // to be applied to it. If processFunction succeeds, nothing else is added.
        final boolean canHaveType = functionExpression != null && !myContext.isJSElementsToApplyEmpty();

        if (canHaveType && processFunction(functionExpression)) {
            return;
        }

        // Guessed-type evaluation skips initializers, except for exports namespaces, whose
        // initializer is the exported value.
        final boolean evaluateInitializer =
                !myContext.isTypeGuessed() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));

        if (evaluateInitializer) {
            boolean initializerProcessed = false;
            if (isAstAccessAllowed(psiElement)) {
                // For chained assignments such as `a = b = expr`, the rightmost operand is the
                // value.
                final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
                if (expr != null) {
                    evaluateTypes(expr);
                    initializerProcessed = true;
                }
            } else if (initializer != null) {
                // Without AST access, the stub initializer is evaluated with AST access forbidden.
                // initializerProcessed stays false here, so the reference lookup below also runs.
                getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
            }
            if (!initializerProcessed) {
                tryAddTypeFromInitializerReference(psiElement);
            }
        }

        final JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, true);
        boolean explicitType = false;
        if (psiElement.isNamespaceExplicitlyDeclared() && providedNs != null) {
            final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
            explicitType = comment != null && comment.hasNamespaceTag();
            addNamespace(providedNs, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
        }

        // Marked unknown only when no declared type, no function processing and no explicit
        // namespace supplied anything.
        if (!canHaveType && jsType == null && !explicitType) {
            myTypeProcessor.setUnknownElement(psiElement);
        }

    }

    /**
     * Follows an initializer written as a bare reference to a locally resolvable named element.
     * Returns true only if such an element was found and handed on.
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
        // A quoted initializer is a string literal, not a reference.
        if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
            final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
            if (localResolve instanceof JSNamedElement) {
                // Guarded, because the resolved element's own initializer may lead back here.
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

    @NotNull
    protected JSExpectedTypeKind getContextualExpectedTypeKind() {
        final JSExpectedTypeKind expectedTypeKind = isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
        return expectedTypeKind;
    }

    private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
        final JSType evaluatedType = getExpressionTypeInContext(lOperand);
        if (evaluatedType != null) {
            addType(evaluatedType, rawqualifier);
        } else {
            myTypeProcessor.setUnknownElement(rawqualifier);
        }
    }

    /**
     * The key includes the overload flag and the computable's class, so different computations on
     * one element do not block each other. What is returned when recursion is detected is left to
     * the guard.
     */
    @Nullable
    protected <T> T processItem(@NotNull PsiElement element, @NotNull Computable<T> computable) {
        final JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), computable.getClass());
        return ourRecursionGuard.doPreventingRecursion(node, false, computable);
    }

    /**
     * Same guard as processItem, but always keyed with the overload flag off.
     */
    public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull final Computable<?> runnable) {
        JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
        ourRecursionGuard.doPreventingRecursion(node, false, runnable);
    }

    protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
        final JSApplyContextElement jsElement = myContext.peekJSElementToApply();
        if (jsElement instanceof JSApplyPropertyElement) {
            // the popped top element is the destructured property to apply
            myContext.processWithoutTopJSElementToApply(contextElement -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)contextElement));
        }
        else {
            // A file resolved while a promise-wrapping element is pending is typed as its module
            // object instead of being processed as an element.
            if (resolve instanceof JSFile && jsElement instanceof JSWrapInPromiseTypeElement) {
                addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
                return;
            }
            myTypeProcessor.processResolvedElement(resolve, myContext);
        }

    }

      /**
       * Resolves the destructured property name inside the resolved element and adds the type of
       * each match. It uses a fresh context holding only the target file, so the outer pending
       * elements are not applied again.
       */
      private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull final PsiElement resolve,
                                                                          @NotNull JSApplyPropertyElement property) {
        final String name = property.getName();
        final JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
            @Override
            public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
                // Elements without a name are accepted; named ones only when their name matches
                // exactly. Returning true keeps collecting all matches.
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
        // Falls back to the resolved element when no expression is being processed.
        if (place == null) place = resolve;
        return QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
    }

}
