/*
 * Decides whether a reference expression may have its type narrowed by control flow, computes that
 * narrowed type from a cached chain of type-guard operations, and supplies helpers used while
 * building those guards. Static checks on the dialect, the surrounding context and the kind of
 * resolved element decide whether narrowing is attempted. getCachedTypeGuardOperations builds the
 * operation chain once per reference, using a TypeScript or JavaScript guard, and keeps it until
 * the containing file changes. An instance pairs one reference with an apply context;
 * getNarrowedType applies the cached operations and normalizes the result, while decorator queries
 * walk the same operations to infer null, undefined and primitive facts.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType.TypeDecoration;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.operations.JSApplyTypeOperationContext;
import com.intellij.lang.javascript.psi.types.guard.operations.JSApplyTypeOperationContextImpl;
import com.intellij.lang.javascript.psi.types.guard.operations.JSDeclaredTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSInferDecoratorsContext;
import com.intellij.lang.javascript.psi.types.guard.operations.JSTypeOperation;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSDecoratedType.TypeDecoration.*;

public final class JSTypeGuardChecker {

  /**
   * True for this, super, or a reference whose whole qualifier chain is narrowable. For example,
   * a.b.c recurses down to the unqualified a and returns true, while a qualifier that is a call or
   * literal ends the recursion with false, as does null.
   */
  public static boolean isNarrowableReference(@Nullable JSExpression expression) {
    if (expression instanceof JSThisExpression || expression instanceof JSSuperExpression) {
      return true;
    }
    if (expression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
      return qualifier == null || isNarrowableReference(qualifier);
    }
    return false;
  }

  /**
   * Checks if any of the given decorators is inferred for {@code expression}
   * @param expression target expression
   * @param decorator  decorators to search for
   * @return true, if the decorators of {@code expression} contain at least one of {@code decorator}
   */
  public static boolean containsDecorator(@NotNull JSExpression expression, @NotNull TypeDecoration... decorator) {
    // Only reference expressions can carry inferred decorators, so any other expression reports
    // none.
    if (!(expression instanceof JSReferenceExpression)) {
      return false;
    }
    Set<TypeDecoration> decorators = getDecoratorsForExpression((JSReferenceExpression)expression);
    // Returns on the first requested decorator found; an empty varargs array yields false.
    for (TypeDecoration dec : decorator) {
      if (decorators.contains(dec)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static Set<TypeDecoration> getDecoratorsForExpression(@NotNull JSReferenceExpression candidate) {
    // The anonymous context memoizes the decorators inferred per operation, so sub-operations
    // reached more than once are inferred only once. Its map is created fresh for each call, so
    // nothing is kept between calls. A place or dialect that fails the checks gets an empty set
    // without building any operations.
    if (checkPlaceContext(candidate) && checkDialect(DialectDetector.dialectOfElement(candidate))) {
      JSTypeOperation operations = getCachedTypeGuardOperations(candidate);
      return operations.inferTypeDecorators(new JSInferDecoratorsContext() {
        private final HashMap<JSTypeOperation, Set<TypeDecoration>> map = new HashMap<>();

        @Override
        @Nullable
        public Set<TypeDecoration> getCachedValue(@NotNull JSTypeOperation operation) {
          return map.get(operation);
        }

        @Override
        public void putCachedValue(@NotNull JSTypeOperation operation, @NotNull Set<TypeDecoration> decorations) {
          map.put(operation, decorations);
        }
      });
    } else {
      return Collections.emptySet();
    }
  }

  public static final EnumSet<TypeDecoration> NOTNULL_UNDEFINED_PRIMITIVE =
    EnumSet.of(TypeDecoration.INFERRED_NOTNULL, TypeDecoration.INFERRED_NOTUNDEFINED, TypeDecoration.INFERRED_PRIMITIVE);

  public static final EnumSet<TypeDecoration> NOTNULL_NOTUNDEFINED =
    EnumSet.of(TypeDecoration.INFERRED_NOTNULL, INFERRED_NOTUNDEFINED);

  public static final EnumSet<TypeDecoration> NULL_OR_UNDEFINED =
    EnumSet.of(TypeDecoration.INFERRED_NULL_OR_UNDEFINED);

  /**
   * Every null and undefined decoration, including the possibly-null and possibly-undefined
   * variants; the strict set below keeps only the three definite ones.
   */
  public static final Set<TypeDecoration> NULL_UNDEFINED_ALL = EnumSet.of(INFERRED_NULL,
                                                                   INFERRED_UNDEFINED,
                                                                   INFERRED_NULL_OR_UNDEFINED,
                                                                   INFERRED_POSSIBLY_NULL,
                                                                   INFERRED_POSSIBLY_UNDEFINED,
                                                                   INFERRED_POSSIBLY_NULL_OR_UNDEFINED);

  public static final Set<TypeDecoration> NULL_UNDEFINED_ALL_STRICT = EnumSet.of(INFERRED_NULL,
                                                                   INFERRED_UNDEFINED,
                                                                   INFERRED_NULL_OR_UNDEFINED);

  /**
   * Both sides must qualify: the resolved candidate must be an acceptable kind, and the place's
   * dialect must pass checkDialect. In TypeScript, a candidate that is a definition expression is
   * rejected. Finally the place must be a narrowable reference in an acceptable context.
   */
  public static boolean isAvailable(@NotNull PsiElement place, @NotNull PsiElement candidate) {
    if (!isAcceptableResolveElement(candidate)) {
      return false;
    }
    DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (!checkDialect(holder)) {
      return false;
    }
    boolean isTypeScript = holder.isTypeScript;
    if (isTypeScript) {
      if (candidate instanceof JSDefinitionExpression) {
        return false;
      }
    }
    if (place instanceof JSExpression && isNarrowableReference((JSExpression)place)) {
      if (!checkPlaceContext((JSExpression)place)) return false;
      return true;
    }
    return false;
  }

  public static boolean checkDialect(DialectOptionHolder holder) {
    // A null holder, an ECMAScript 4 dialect or CoffeeScript all disable narrowing.
    return holder != null && !holder.isECMA4 && !holder.isCoffeeScript;
  }

  public static boolean checkPlaceContext(@NotNull JSExpression place) {
    final PsiElement parent = place.getContext();
    // An expression that is the target of its definition expression is being written rather than
    // read, so it is never narrowed.
    if ((parent instanceof JSDefinitionExpression) && ((JSDefinitionExpression)parent).getExpression() == place) {
      return false;
    }

    // The nearest enclosing class, execution scope, type declaration or type parameter list
    // decides. Narrowing needs an execution scope that is not itself a type declaration, a type
    // member or an ambient declaration. A reference in a class body outside any function finds the
    // JSClass first and is rejected.
    JSElement ep = PsiTreeUtil.getContextOfType(place,
                                                JSClass.class,
                                                JSExecutionScope.class,
                                                JSTypeDeclaration.class,
                                                TypeScriptTypeParameterList.class);
    if (!(ep instanceof JSExecutionScope) || ep instanceof JSTypeDeclaration ||
        ep instanceof TypeScriptTypeMember || TypeScriptPsiUtil.isAmbientDeclaration(ep)) {
      return false;
    }
    return true;
  }

  private static boolean isAcceptableResolveElement(@Nullable PsiElement candidate) {
    // Rejects classes, enum fields and modules, and rejects functions unless they are function
    // properties or getters, so a getter passes and a plain method does not. The candidate must
    // also be a JSPsiElementBase or an index signature; null fails.
    return !(candidate instanceof JSClass)
           && !(candidate instanceof TypeScriptEnumField)
           && (!(candidate instanceof JSFunction)
               || candidate instanceof JSFunctionProperty
               || ((JSFunction)candidate).isGetProperty())
           && !(candidate instanceof TypeScriptModule)
           && (candidate instanceof JSPsiElementBase
               || candidate instanceof TypeScriptIndexSignature);
  }

  private final @NotNull JSReferenceExpression myReference;
  /**
   * Holds the start type, the declared and real types and the three flags; every application of
   * the operation chain for this reference goes through it.
   */
  private final @NotNull JSApplyTypeOperationContext myApplyTypeOperationContext;
  private final boolean myIsTypeScript;

  public JSTypeGuardChecker(@NotNull JSReferenceExpression reference,
                            @Nullable JSType startType,
                            boolean autoArrayType,
                            boolean autoVariableType,
                            boolean strictNullCheck) {
    myReference = reference;
    myIsTypeScript = DialectDetector.isTypeScript(reference);
    myApplyTypeOperationContext = new JSApplyTypeOperationContextImpl(reference, startType, autoArrayType, autoVariableType, strictNullCheck);
  }

  public interface TypeRelation {
    boolean isRelated(@Nullable JSType first, @Nullable JSType second);
  }

  @Nullable
  private JSType getTypeFromOperation() {
    final JSReferenceExpression reference = myReference;
    JSTypeOperation operations = getCachedTypeGuardOperations(reference);
    // The declared-type sentinel means no guard affects the reference, so the real type is
    // returned without applying anything.
    if (operations == JSDeclaredTypeOperation.DECLARED_TYPE) {
      return myApplyTypeOperationContext.getRealType();
    }
    JSType result = operations.apply(myApplyTypeOperationContext, myApplyTypeOperationContext.getDeclaredType());
    // If the result is still an evolving array type and the reference is itself the target of an
    // evolving-array operation, the declared type is returned unfinalized; otherwise the evolving
    // array is finalized into a concrete type.
    return myApplyTypeOperationContext.isEvolvingArrayType(result) && JSControlFlowTypeGuard.isEvolvingArrayOperationTarget(reference)
           ?
           myApplyTypeOperationContext.getDeclaredType()
           :
           myApplyTypeOperationContext.finalizeEvolvingArrayType(result);
  }

  @NotNull
  public static JSTypeOperation getCachedTypeGuardOperations(@NotNull JSReferenceExpression reference) {
    // The cache is keyed on the reference and invalidated by any change to its containing file.
    // The guard class is chosen by the reference's dialect when the value is computed.
    return CachedValuesManager.getCachedValue(reference, () -> {
      JSControlFlowTypeGuard guard = DialectDetector.isTypeScript(reference)
                                     ? new TypeScriptTypeGuard(reference)
                                     : new JavaScriptTypeGuard(reference);
      JSTypeOperation operations = guard.getNarrowedTypeOperations();
      return CachedValueProvider.Result.create(operations, reference.getContainingFile());
    });
  }

  /**
   * @return narrowed type or <code>null</code> for unknown
   */
  @Nullable
  public final JSType getNarrowedType() {
    final JSType realType = myApplyTypeOperationContext.getRealType();
    JSType result = getTypeFromOperation();
    // Outside TypeScript a never result is not reported; the real type is used instead.
    if (!myIsTypeScript && result instanceof TypeScriptNeverJSTypeImpl) {
      return realType;
    }
    result = collapseBooleanLiterals(result);
    // Identity comparisons: a result equal to the real or the declared type means no narrowing,
    // and the real type is returned in both cases.
    if (realType == result) {
      return realType;
    }
    final JSType declaredType = myApplyTypeOperationContext.getDeclaredType();
    if (result == declaredType) {
      return realType;
    }
    return result;
  }

  @Nullable
  private static JSType collapseBooleanLiterals(@Nullable JSType type) {
    // combine <composite: string | true | false> into <string | boolean>
    if (type instanceof JSUnionType) {
      final List<JSType> resultType = new ArrayList<>();
      final List<JSType> unionTypes = ((JSUnionType)type).getTypes();
      boolean hasTrue = false;
      boolean hasFalse = false;
      for (JSType t : unionTypes) {
        if (t instanceof JSBooleanLiteralTypeImpl) {
          if (((JSBooleanLiteralTypeImpl)t).getLiteral()) {
            hasTrue = true;
          }
          else {
            hasFalse = true;
          }
        }
        else {
          resultType.add(t);
        }
      }
      if (hasFalse && hasTrue) {
        final JSType booleanType = new JSBooleanType(true, type.getSource(), JSTypeContext.INSTANCE);
        if (resultType.size() == 0) {
          type = booleanType;
        }
        else {
          resultType.add(booleanType);
          type = new JSCompositeTypeImpl(type.getSource(), resultType);
        }
      }
    }
    return type;
  }

  @Nullable
  public static JSPrefixExpression getTypeOfPrefixExpression(@Nullable JSExpression candidate) {
    // Returns the expression itself when it is a typeof prefix, else null.
    if (candidate instanceof JSPrefixExpression && ((JSPrefixExpression)candidate).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) {
      return (JSPrefixExpression)candidate;
    }
    return null;
  }

  public static boolean isStringLiteralExpression(@Nullable JSExpression right) {
    // Only quoted literals count; numeric, boolean and other literals return false.
    return right instanceof JSLiteralExpression && ((JSLiteralExpression)right).isQuotedLiteral();
  }

  @Contract("!null -> !null")
  public static JSType getExactType(@Nullable JSType type) {
    if (null == type) return null;

    // Substitution runs first. Each union member is expanded when it is a boolean or enum type.
    JSType valuableType = type.substitute();
    if (valuableType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)valuableType).getTypes();
      List<JSType> expanded = StreamEx.of(types).map(el -> TypeScriptTypeRelations.getAsUnionIfBooleanOrEnum(el)).toList();
      // If no member was replaced (identity comparison), the substituted union is returned as is
      // rather than rebuilt; otherwise the expanded members are merged into a common type.
      if (ContainerUtil.equalsIdentity(expanded, types)) {
        return valuableType;
      }

      return JSCompositeTypeImpl.getCommonType(expanded, valuableType.getSource(), true);
    }
    valuableType = TypeScriptTypeRelations.getAsUnionIfBooleanOrEnum(valuableType);
    // For a non-union, an exotic string literal type is reduced to its simple literal form after
    // the boolean/enum expansion.
    if (valuableType instanceof JSExoticStringLiteralType) {
      valuableType = ((JSExoticStringLiteralType)valuableType).asSimpleLiteralType();
    }

    return valuableType;
  }

  public static boolean isUndefinedOrNullExpression(@Nullable JSExpression toCheck) {
    return JSSymbolUtil.isUndefinedExpression(toCheck) || JSSymbolUtil.isNullLiteral(toCheck);
  }

  @NotNull
  public static Set<TypeDecoration> getDecoratorsForNullOrUndefinedExpression(boolean doubleEquals,
                                                                               @Nullable JSExpression expression,
                                                                               boolean assumeTrue) {
    // Parentheses are stripped first. isNull is only tested when the expression is not undefined,
    // so exactly one of the two flags can be true. Loose equality treats null and undefined alike,
    // so both facts are inferred together. For example, x == null assumed true yields
    // NULL_OR_UNDEFINED, while x === null assumed false yields only INFERRED_NOTNULL. Any other
    // expression yields an empty set.
    expression = JSUtils.unparenthesize(expression);
    boolean isUndefined = JSSymbolUtil.isUndefinedExpression(expression);
    boolean isNull = !isUndefined && JSSymbolUtil.isNullLiteral(expression);
    if (!isUndefined && !isNull) {
      return Collections.emptySet();
    }

    if (!assumeTrue) {
      return doubleEquals
             ? NOTNULL_NOTUNDEFINED
             :
             isNull ? EnumSet.of(TypeDecoration.INFERRED_NOTNULL)
                    : EnumSet.of(INFERRED_NOTUNDEFINED);
    }
    else {
      return doubleEquals
             ? NULL_OR_UNDEFINED
             :
             isNull ? EnumSet.of(TypeDecoration.INFERRED_NULL)
                    : EnumSet.of(TypeDecoration.INFERRED_UNDEFINED);
    }
  }

  public static boolean isNegativeSign(@NotNull IElementType sign) {
    // Only != and !== count as negative; == and === return false.
    return sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ;
  }
}
