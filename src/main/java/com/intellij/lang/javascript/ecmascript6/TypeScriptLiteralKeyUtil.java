/*
 * Computes TypeScript and JavaScript types for string literals used as keys, and for computed
 * property names. A literal is refined by where it appears. Enum fields and string literal type
 * nodes tag it. A contextual type, found by climbing through parentheses, logical and comma
 * operators, casts, conditionals, equality comparisons and switch cases, turns it into a key type.
 * A computed name such as [Keys.A] is resolved by qualified name to a declaration, cached per
 * element and guarded against recursion, then mapped to a literal, enum or element type.
 * evalForAllProperties feeds each member of a class hierarchy, object literal, object type or
 * class expression to a callback, and getTypeFromComputedNameProperty uses it to find the member
 * whose computed key matches a given key type.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTaggedLiteralKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.TripleFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLiteralKeyUtil {

  /**
   * Cache slot stored on the computed-name element; the parameter is the pair of that element and
   * the qualified name it should resolve to.
   */
  private static final Key<ParameterizedCachedValue<PsiElement, Pair<PsiElement, String>>> CACHE_KEY =
    Key.create("TypeScriptLiteralKeyUtil.getTypeForComputedPropExpression");

  /**
   * Resolves the pair to a declaration; the cached result is dropped whenever the type
   * invalidation dependency changes, so edits elsewhere refresh it.
   */
  private static final ParameterizedCachedValueProvider<PsiElement, Pair<PsiElement, String>> PROVIDER =
    key -> CachedValueProvider.Result.create(resolveElementInScope(key), JSTypeUtils.getTypeInvalidationDependency());

  /**
   * Returns a tagged literal key type when the literal's parent is an enum field or a string
   * literal type node, and null for any other parent.
   */
  @Nullable
  public static JSType modifyStringLiteralTypeForTaggedLiteralType(@NotNull JSExpression rawqualifier, @NotNull JSStringLiteralTypeImpl type,
                                                                   @Nullable PsiElement parent) {
    if (parent instanceof TypeScriptEnumField) {
      // An enum field with no owning enum yields null, since the enum literal tag needs the
      // owner's qualified name.
      TypeScriptEnum owner = ((TypeScriptEnumField)parent).getOwner();
      if (owner == null) {
        return null;
      }

      return new JSTaggedLiteralKeyTypeImpl(type.getLiteral(),
                                            JSNamedTypeFactory.createEnumLiteralType(owner.getQualifiedName(), (JSFieldVariable)parent,
                                                                                     JSTypeSourceFactory.createTypeSource(parent, true)),
                                            JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }
    else if (parent instanceof TypeScriptStringLiteralType) {
      // Tagging is delegated with the qualifier's parent as context; tryCreate may itself return
      // null.
      return JSTaggedLiteralKeyTypeImpl.tryCreate(rawqualifier.getParent(), (TypeScriptType)parent, type.getLiteral());
    }
    return null;
  }

  /**
   * Refines a string literal by the type expected where it stands. Key-type members of the
   * expanded contextual type with the same literal contribute their key source elements, and
   * tagged literal key members contribute their referenced type. Key sources take priority over
   * tags; with neither, the result is null.
   */
  @Nullable
  public static JSType modifyStringLiteralTypeByContextualType(@NotNull JSExpression rawqualifier, @NotNull JSStringLiteralTypeImpl type) {
    JSType contextualType = findContextualTypeForLiteralLocation(rawqualifier);
    if (contextualType == null) {
      return null;
    }

    // A generic parameter is replaced by its constraint type, so the constraint's members are
    // matched instead of the bare parameter.
    if (contextualType instanceof JSGenericParameterImpl) {
      contextualType = ((JSGenericParameterImpl)contextualType).getConstraintType();
    }

    contextualType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(contextualType);

    // The LinkedHashSet keeps first-seen order and merges duplicate source elements coming from
    // several union members.
    Set<PsiElement> sourceElements = new LinkedHashSet<>();
    List<JSType> typesWithAliases = new ArrayList<>();
    final String literal = type.getLiteral();

    JSTypeUtils.processExpandedType(
      expandedType -> {
        if (expandedType instanceof JSTypeKeyTypeImpl) {
          if (literal.equals(((JSTypeKeyTypeImpl)expandedType).getLiteral())) {
            sourceElements.addAll(((JSTypeKeyTypeImpl)expandedType).getKeySourceElements());
          }
        }
        else if (expandedType instanceof JSTaggedLiteralKeyTypeImpl) {
          JSType referencedType = ((JSTaggedLiteralKeyTypeImpl)expandedType).getReferencedType();
          // The contains check keeps referenced types unique while preserving the order they were
          // met.
          if (!typesWithAliases.contains(referencedType)) {
            typesWithAliases.add(referencedType);
          }
        }
        // Returning true keeps the walk going over every expanded member.
        return true;
      }, contextualType, false, true, true
    );

    if (sourceElements.size() > 0) {
      return new JSTypeKeyTypeImpl(type.getLiteral(), sourceElements, type.getSource());
    } else if (typesWithAliases.size() > 0) {
        // One distinct referenced type is used directly. For example, members tagged by types A
        // and B produce a composite of [A, B] whose source is the qualifier.
        return new JSTaggedLiteralKeyTypeImpl(type.getLiteral(),
                                              typesWithAliases.size() == 1
                                              ? typesWithAliases.get(0)
                                              : new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(rawqualifier, true),
                                                                        typesWithAliases),
                                              type.getSource());
    }
    return null;
  }

  /**
   * Climbs through wrappers that pass the outer context down unchanged, then asks for the
   * contextual expected type. Example: in `x = flag || 'a'` the literal is the right operand of
   * ||, so the lookup moves to the whole || expression, whose context comes from the assignment.
   */
  @Nullable
  private static JSType findContextualTypeForLiteralLocation(@NotNull JSExpression rawqualifier) {
    final var parent = rawqualifier.getParent();
    if (parent instanceof JSParenthesizedExpression) {
      return findContextualTypeForLiteralLocation((JSExpression)parent);
    } else if (parent instanceof JSBinaryExpression) {
      IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();
      // For ||, either operand inherits the outer context; for && and the comma operator, only the
      // right operand does.
      boolean onlyRightArgAccepted = operationSign == JSTokenTypes.ANDAND || operationSign == JSTokenTypes.COMMA;
      if (operationSign == JSTokenTypes.OROR || onlyRightArgAccepted) {
        JSExpression lOperand = ((JSBinaryExpression)parent).getLOperand();
        JSExpression rOperand = ((JSBinaryExpression)parent).getROperand();

        // A left operand of && or comma skips the climb and falls through to the plain contextual
        // lookup below.
        if ((lOperand == rawqualifier && !onlyRightArgAccepted) || rOperand == rawqualifier) {
          return findContextualTypeForLiteralLocation((JSExpression)parent);
        }
      } else if (operationSign == JSTokenTypes.EQEQ || operationSign == JSTokenTypes.EQEQEQ || operationSign == JSTokenTypes.NE || operationSign == JSTokenTypes.NEQEQ) {
        JSExpression lOperand = ((JSBinaryExpression)parent).getLOperand();
        JSExpression rOperand = ((JSBinaryExpression)parent).getROperand();

        if (lOperand == rawqualifier && rOperand != null) {
          JSType type = JSResolveUtil.getExpressionJSType(rOperand);
          // A null operand type falls through to the contextual lookup rather than returning null.
          if (type != null) return type;
        } else if (rOperand == rawqualifier && lOperand != null) {
          JSType type = JSResolveUtil.getExpressionJSType(lOperand);
          if (type != null) return type;
        }
      }
      // Reached for other binary operators, and when none of the branches above returned.
      return JSDialectSpecificHandlersFactory.findExpectedType(rawqualifier, JSExpectedTypeKind.CONTEXTUAL);
    } else if (parent instanceof TypeScriptCastExpression) {
      // Only the expression being cast inherits the context; any other child of the cast uses the
      // final lookup.
      if (((TypeScriptCastExpression)parent).getExpression() == rawqualifier) {
        return findContextualTypeForLiteralLocation((JSExpression)parent);
      }
    } else if (parent instanceof JSConditionalExpression) {
      // The condition of a ternary does not inherit the context; only the then and else branches
      // do.
      if (((JSConditionalExpression)parent).getThen() == rawqualifier || ((JSConditionalExpression)parent).getElse() == rawqualifier)
      return findContextualTypeForLiteralLocation((JSExpression)parent);
    } else if (parent instanceof JSCaseClause) {
      // A case label is compared against the switch expression, so that expression's type is the
      // context. A missing switch or expression returns null instead of falling back to the
      // general lookup.
      JSSwitchStatement switchStatement = ((JSCaseClause)parent).getSwitchStatement();
      if (switchStatement == null) return null;

      JSExpression expression = switchStatement.getSwitchExpression();
      if (expression == null) return null;

      return JSResolveUtil.getExpressionJSType(expression);
    }

    return JSDialectSpecificHandlersFactory.findExpectedType(rawqualifier, JSExpectedTypeKind.CONTEXTUAL);
  }

  /**
   * Returns the declared type of the first member of ownerType whose computed key matches
   * parameterType, or null if none matches.
   */
  @Nullable
  public static JSType getTypeFromComputedNameProperty(@NotNull JSType ownerType, @NotNull JSType parameterType) {
    return evalForAllProperties(ownerType,
                                (element, sourceElement, __) -> getTypeForComputedNameMember(parameterType, element, sourceElement),
                                false);
  }

  /**
   * Calls concurFun with (member, owner's source element, hierarchy depth) for each member of the
   * type behind ownerType. Without enumerateAllMatches, the first non-null result is returned.
   * With it, no loop stops early and the method returns null, so the callback must collect its own
   * results.
   */
  @Nullable
  public static <T> T evalForAllProperties(@NotNull JSType ownerType,
                                           @NotNull TripleFunction<? super PsiElement, ? super PsiElement, ? super Integer, ? extends T> concurFun,
                                           boolean enumerateAllMatches) {
    ownerType = JSTypeUtils.unwrapType(ownerType);
    // A generic instantiation such as Foo<string> is searched through its base type Foo.
    final JSType finalType = ownerType instanceof JSGenericTypeImpl ? JSTypeUtils.unwrapType(((JSGenericTypeImpl)ownerType).getType())
                                                                    : ownerType;
    JSType maybeThisType = finalType.substitute();

    // When substitution yields a generic this type, it is substituted once more to reach the type
    // behind it.
    if (maybeThisType instanceof TypeScriptGenericThisTypeImpl) {
      maybeThisType = maybeThisType.substitute();
    }
    // Named, resolvable types are searched through their class declaration and its hierarchy.
    // Record types are searched through the element that declared them.
    if (maybeThisType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)maybeThisType).resolveType();
      final JSClass jsClass = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
      if (jsClass != null) {
        T t = addForClass(ownerType, concurFun, enumerateAllMatches, jsClass);
        if (t != null) return t;
      }
    }
    else if (maybeThisType instanceof JSSimpleRecordTypeImpl) {
      PsiElement sourceElement = maybeThisType.getSource().getSourceElement();
      if (sourceElement instanceof JSObjectLiteralExpression) {
        for (JSProperty member : ((JSObjectLiteralExpression)sourceElement).getProperties()) {
          // Members of object literals and object types are reported at depth 0, since there is no
          // hierarchy to walk.
          final T type = concurFun.fun(member, ownerType.getSource().getSourceElement(), 0);
          if (!enumerateAllMatches && type != null) {
            return type;
          }
        }
      }
      else if (sourceElement instanceof TypeScriptObjectType) {
        for (TypeScriptTypeMember member : ((TypeScriptObjectType)sourceElement).getTypeMembers()) {
          final T type = concurFun.fun(member, ownerType.getSource().getSourceElement(), 0);
          if (!enumerateAllMatches && type != null) {
            return type;
          }
        }
      }
      else if (sourceElement instanceof JSClassExpression) {
        final T t = addForClass(ownerType, concurFun, enumerateAllMatches, (JSClassExpression)sourceElement);
        if (t != null) return t;
      }
    }

    return null;
  }

  @Nullable
  private static <T> T addForClass(@NotNull JSType ownerType,
                                   @NotNull TripleFunction<? super PsiElement, ? super PsiElement, ? super Integer, ? extends T> concurFun,
                                   boolean enumerateAllMatches,
                                   @NotNull JSClass jsClass) {
    // The hierarchy walk takes a callback, so the found value is carried out through a Ref, which
    // stays null when nothing matches.
    final Ref<T> ref = Ref.create(null);
    // Each class in the hierarchy is visited with its type substitutor and depth; returning false
    // from the callback stops the walk.
    JSClassUtils.processClassesInHierarchy(jsClass, true, (currentClass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
      for (PsiElement member : currentClass.getMembers()) {
        T type = concurFun.fun(member, ownerType.getSourceElement(), depth);
        if (!enumerateAllMatches && type != null) {
          // A type found on a base class is rewritten with that class's substitutor. For class C
          // extends Base<string>, a member typed T in Base comes back as string.
          if (type instanceof JSType) type = (T)JSTypeUtils.applyGenericArguments((JSType)type, typeSubstitutor);
          ref.set(type);
          return false;
        }
      }
      return true;
    });
    return ref.get();
  }

  /**
   * Returns the first of possibly several resolved elements, or null when nothing resolves.
   */
  public static PsiElement resolveElementInScopeByQualifiedName(@NotNull String name, @NotNull PsiElement scopeContext) {
    Collection<PsiElement> results = new TypeScriptQualifiedNameResolver(scopeContext, true).resolveQualifiedName(name);
    return ContainerUtil.getFirstItem(results);
  }

  private static PsiElement resolveElementInScope(@NotNull Pair<PsiElement, String> key) {
    // When the same element and name pair is already being resolved further up the stack, the
    // guard returns null instead of recursing endlessly.
    return RecursionManager.doPreventingRecursion(key, false, () -> {
      return resolveElementInScopeByQualifiedName(key.second, key.first);
    });
  }

  @Nullable
  public static JSType getTypeForComputedPropExpression(@NotNull ES6ComputedName computedPropertyName) {
    // Only computed names whose expression reads as a reference name, such as [Keys.A], are
    // handled; any other expression gives null.
    String name = computedPropertyName.getExpressionAsReferenceName();
    if (name == null) return null;

    return getTypeForComputedName(computedPropertyName, name);
  }

  /**
   * Resolves the name through the per-element cache, then maps the declaration to a type. A
   * literal gives its expression type, a literal-valued enum field gives its expanded type, and in
   * plain JavaScript a non-const declaration gives its type of element. Everything else gives the
   * element's JS type.
   */
  @Nullable
  public static JSType getTypeForComputedName(@Nullable PsiElement computedPropertyName, String name) {
    if (computedPropertyName == null) return null;
    PsiElement element = CachedValuesManager.getManager(computedPropertyName.getProject())
      .getParameterizedCachedValue(computedPropertyName, CACHE_KEY, PROVIDER, false, Pair.create(computedPropertyName, name));

    if (element == null) return null;
    if (element instanceof JSLiteralExpression) {
      return JSResolveUtil.getExpressionJSType((JSExpression)element);
    }
    JSType value = getTypeFromEnumField(element);
    if (value != null) {
      return value;
    }

    // A non-const JavaScript declaration can be reassigned, so its general type is used rather
    // than the element type.
    if (DialectDetector.isJavaScript(computedPropertyName) &&
        (!(element instanceof JSConstStatusOwner) || !((JSConstStatusOwner)element).isConst())) {
      return JSTypeUtils.getTypeOfElement(element);
    }

    return JSResolveUtil.getElementJSType(element);
  }

  @Nullable
  private static JSType getTypeFromEnumField(@Nullable PsiElement element) {
    // Only enum fields whose constant value is a literal qualify. A bigint literal value yields
    // null, so it never becomes a key type.
    if (element instanceof TypeScriptEnumField) {
      EnumConstantValue value = ((TypeScriptEnumField)element).getConstantValue();
      if (value.isLiteral()) {
        final JSType type = value.getExpandedJSType(element);
        return type instanceof JSBigIntLiteralTypeImpl ? null : type; // bigint literal types are excluded
      }
    }
    return null;
  }

  /**
   * Returns the member's declared type when the member is a property or field whose computed name
   * resolves to a literal type equal to parameterType. Every other case returns null.
   */
  @Nullable
  @Contract("_, null, _ -> null")
  public static JSType getTypeForComputedNameMember(@Nullable JSType parameterType,
                                                    @Nullable PsiElement member,
                                                    @Nullable PsiElement sourceElement) {
    if (!(member instanceof ES6Property) && !(member instanceof JSField)) return null;

    ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)member).getComputedPropertyName();
    if (computedPropertyName == null) return null;

    final JSType expressionJSType = getTypeForComputedPropExpression(computedPropertyName);
    if (!(expressionJSType instanceof JSLiteralType)) return null;

    // An exotic string literal type is reduced to a simple literal type before comparison.
    JSType keyType = expressionJSType instanceof JSExoticStringLiteralType
                     ? ((JSExoticStringLiteralType)expressionJSType).asSimpleLiteralType()
                     : expressionJSType;

    // An enum literal parameter is replaced by the field's constant literal type. With Keys.A =
    // 'a', the key Keys.A then matches a member declared as ['a'].
    if (parameterType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)parameterType).resolveType();
      if (info.isEnumLiteral()) {
        JSType fromEnumField = getTypeFromEnumField(info.getDeclarationOfType(TypeScriptEnumField.class));
        if (fromEnumField != null) {
          parameterType = fromEnumField;
        }
      }
    }

    // The comparison is retried on a non-widening copy of the key, so widening and non-widening
    // forms of the same literal still match.
    if (!keyType.isEquivalentTo(parameterType, null) &&
        !((JSLiteralType)keyType).copyWithAllowWidening(false).isEquivalentTo(parameterType, null)) return null;

    JSType type = ((JSTypeOwner)member).getJSType();
    if (type == null) return null;

    // For an indexed access such as obj[key], generics in the member's type are evaluated from the
    // qualifier obj. Without a qualifier, the raw declared type is returned.
    if (sourceElement instanceof JSIndexedPropertyAccessExpression) {
      JSExpression qualifier = ((JSIndexedPropertyAccessExpression)sourceElement).getQualifier();
      return qualifier == null
             ? type
             : JSGenericTypesEvaluator.getEvaluator(qualifier).evaluateGenericsFromQualifier(type, qualifier, (JSExpression)sourceElement);
    }

    return type;
  }
}
