/*
 * Static helpers for JavaScript and TypeScript type relations: assignability, nullability, falsy
 * literals, excess property checks for fresh object literals, and applying generic arguments to
 * class record types. isDirectlyAssignableTypeCommon is the central dispatcher. It unwraps the
 * right operand (aliases, generic aliases, tuples, evaluable, decorated and wrapper types) and
 * calls thisOperand.isDirectlyAssignableType again with the unwrapped form. It returns an
 * AssignableResult that also says whether the answer may be cached. Union and intersection right
 * operands go through checkAssignableComposite, which runs inside executeJoinInferredGenerics:
 * generic arguments inferred while checking members go into a fresh mapping and are merged back
 * into the context's mapping afterwards. Strict null checking is read from the NULL_CHECKS key of
 * the ProcessingContext.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {
  /**
   * A single shared record type with no members and an empty type source.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.emptyList());

  /**
   * Compares element by element in order, so lists of different length are never equivalent: [A,
   * B] against [A] fails inside the loop, [A] against [A, B] fails on the leftover B, and two
   * empty lists are equivalent.
   */
  public static boolean areListsEquivalent(@NotNull List<JSType> types1,
                                           @NotNull List<JSType> types2,
                                           final @Nullable ProcessingContext processingContext,
                                           final boolean assumeEquivalence) {
    Iterator<JSType> i2 = types2.iterator();
    for (JSType t1 : types1) {
      // hasNext is tested before next so a shorter types2 yields false instead of throwing
      // NoSuchElementException.
      if (!(i2.hasNext() && t1.isEquivalentTo(i2.next(), processingContext, assumeEquivalence))) {
        return false;
      }
    }

    // Any element left in types2 means types2 was longer than types1.
    return !i2.hasNext();
  }

  private static boolean isEmptyStringLiteralType(@Nullable JSType type) {
    return type instanceof JSStringLiteralTypeImpl && ((JSStringLiteralTypeImpl)type).getLiteral().isEmpty();
  }

  private static boolean isFalseBooleanLiteralType(@Nullable JSType type) {
    return type instanceof JSBooleanLiteralTypeImpl && ((JSBooleanLiteralTypeImpl)type).getLiteral() == Boolean.FALSE;
  }

  private static boolean isZeroNumberLiteralType(@Nullable JSType type) {
    // Compares as double, so both 0 and -0 count as zero, while NaN does not.
    return type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0;
  }

  private static boolean isZeroBigIntLiteralType(@Nullable JSType type) {
    return type instanceof JSBigIntLiteralTypeImpl && ((JSBigIntLiteralTypeImpl)type).getLiteral().equals(BigInteger.ZERO);
  }

  /**
   * Falsy is a type that returns false when coerced to the boolean type.
   */
  public static boolean isFalsy(@Nullable JSType type) {
    // Each test matches one exact type kind: null or undefined, the false literal, the empty
    // string literal, the 0n bigint literal or a numeric literal equal to zero.
    return JSCompositeTypeBaseImpl.isNullOrUndefinedType(type) ||
           isFalseBooleanLiteralType(type) ||
           isEmptyStringLiteralType(type) ||
           isZeroBigIntLiteralType(type) ||
           isZeroNumberLiteralType(type);
  }

  /**
   * Maps a boolean only to one of the two cacheable results; NOT_SURE and NO_CACHE are never
   * produced here.
   */
  public static AssignableResult toStrictAssignable(boolean assignable) {
    return assignable ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  public enum AssignableResult {
    /**
     * True result that can be cached in the worst key
     */
    ASSIGNABLE(true, true),

    /**
     * False result that can be cached in the worst key
     */
    NOT_ASSIGNABLE(true, false),
    /**
     * False result that can't be cached in the worst key
     */
    NOT_SURE(false, false),
    /**
     * Can't use result cache
     */
    NO_CACHE(false, false);

    /**
     * True only for ASSIGNABLE and NOT_ASSIGNABLE. NOT_SURE and NO_CACHE also report not
     * assignable, so callers must check isStrict before treating a false answer as final.
     */
    private final boolean myStrict;
    private final boolean myAssignable;

    AssignableResult(boolean strict, boolean assignable) {
      this.myStrict = strict;
      this.myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }

    @Override
    public String toString() {
      return "AssignableResult{" +
             "myStrict=" + myStrict +
             ", myAssignable=" + myAssignable +
             '}';
    }
  }

  public enum NullableState {
    HAS_NULL,
    HAS_UNDEFINED,
    HAS_NULL_AND_UNDEFINED,
    NOT_NULLABLE;

    public boolean hasNull() {
      return this == HAS_NULL || this == HAS_NULL_AND_UNDEFINED;
    }

    public boolean hasUndefined() {
      return this == HAS_UNDEFINED || this == HAS_NULL_AND_UNDEFINED;
    }
  }
  
  /**
   * The type is expanded and optimized first, so aliases resolve to their real members. For
   * example null | undefined | string gives HAS_NULL_AND_UNDEFINED and string | null gives
   * HAS_NULL. A union with neither member, and any other non-null type, falls through to
   * NOT_NULLABLE.
   */
  public static @NotNull NullableState getNullableState(@Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSUnionType) {
      boolean undefined = false;
      boolean nullable = false;
      for (JSType t : ((JSUnionType)type).getTypes()) {
        if (t instanceof JSNullType) {
          nullable = true;
        }
        else if (t instanceof JSUndefinedType) {
          undefined = true;
        }
        else if (nullable && undefined) {
          break;
        }
      }

      if (nullable && undefined) {
        return NullableState.HAS_NULL_AND_UNDEFINED;
      }
      if (nullable) {
        return NullableState.HAS_NULL;
      }
      if (undefined) {
        return NullableState.HAS_UNDEFINED;
      }
    }
    else if (type instanceof JSNullType) {
      return NullableState.HAS_NULL;
    }
    else if (type instanceof JSUndefinedType) {
      return NullableState.HAS_UNDEFINED;
    }
    return NullableState.NOT_NULLABLE;
  }

  public static @NotNull AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand,
                                                                         @NotNull JSType rOperand,
                                                                         @NotNull ProcessingContext processingContext) {

    // Under strict null checks in TypeScript, null is assignable only to null or any, and
    // undefined only to undefined, any or void; these answers are final and cacheable.
    if (rOperand.isTypeScript() && JSTypeCastUtil.strictNullChecks(processingContext)) {
      if (rOperand instanceof JSNullType) {
        return toStrictAssignable(thisOperand instanceof JSNullType || thisOperand instanceof JSAnyType);
      }
      if (rOperand instanceof JSUndefinedType) {
        return toStrictAssignable(
          thisOperand instanceof JSUndefinedType || thisOperand instanceof JSAnyType || thisOperand instanceof JSVoidType);
      }
    }

    // Without strict null checks, or for non-TypeScript sources, undefined is accepted by every
    // target. Null is not handled here and goes on to the later checks.
    if (rOperand instanceof JSUndefinedType) {
      return AssignableResult.ASSIGNABLE;
    }

    // For a type parameter such as T extends string assigned to string, the constraint string is
    // tried first. If that fails, the reverse direction is asked. If both fail, the later checks
    // still run.
    if (rOperand instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (constraintType != null && thisOperand.isDirectlyAssignableType(constraintType, processingContext)) {
        return toStrictAssignable(true);
      }
      else {
        final boolean candidateType = rOperand.isDirectlyAssignableType(thisOperand, processingContext);
        if (candidateType) {
          return toStrictAssignable(true);
        }
      }
    }

    // Only the inner type of a decorated type takes part in the check; its decorations are
    // ignored.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      // note: we don't process decorations at the moment (but we should)
      return toStrictAssignable(thisOperand.isDirectlyAssignableType((((JSDecoratedTypeImpl)rOperand).getType()), processingContext));
    }

    // For a union in a strict TypeScript context, checkAll is true and every member must be
    // assignable. Intersections, and unions outside that context, need only one assignable member.
    // For example, string | number into string fails in strict sources because of number, but
    // passes in non-strict ones through string.
    if (rOperand instanceof JSUnionOrIntersectionType) {
      boolean intersectionType = rOperand instanceof JSIntersectionType;
      boolean strictContext = isStrictTypeScriptUnionType((JSUnionOrIntersectionType)rOperand) && thisOperand.isSourceStrict() && thisOperand.isTypeScript();

      boolean assignable =
        checkAssignableComposite(thisOperand, (JSUnionOrIntersectionType)rOperand, processingContext, !intersectionType && strictContext);

      // the bad state when (A & B) to (X | Y) cannot be cached in no-strict sources
      if (assignable || !strictContext){
        return toStrictAssignable(assignable);
      }
    }
    else if (rOperand instanceof JSTypeImpl) {
      // A type alias is replaced by its typedef target and checked again.
      final JSType jsType = ((JSTypeImpl)rOperand).getJSTypedef();

      if (jsType != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(jsType, processingContext));
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)rOperand).getType();

      // Substitution happens only when the generic's base is an alias with a typedef. If
      // substitute returns the same instance, nothing changed and the later checks run.
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getJSTypedef() != null) {
        // type substitution needed to correctly handle assignability of generic type aliases
        final JSType substituted = rOperand.substitute();
        if (substituted != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substituted, processingContext));
        }
      }
    }

    // A rest type spreading a tuple is rejected outright with a cacheable result.
    if (rOperand instanceof JSRestTypeImpl &&
        ((JSRestTypeImpl)rOperand).getIterableType() instanceof JSTupleType) {
      return AssignableResult.NOT_ASSIGNABLE;
    }

    if (rOperand instanceof TypeScriptTypePredicateTypeImpl ||
        rOperand instanceof TypeScriptGenericThisTypeImpl) {
      // Type predicates and generic this types are substituted completely before being checked
      // again; an unchanged instance falls through.
      final JSType substituted = ((JSTypeWithIncompleteSubstitution)rOperand).substituteCompletely();
      if (substituted != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(substituted, processingContext));
      }
    }

    if (rOperand instanceof JSTupleType) {
      // A tuple is compared through its array form produced by toArrayType(true).
      JSType arrayType = ((JSTupleType)rOperand).toArrayType(true);
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(arrayType, processingContext));
    }

    if (rOperand instanceof JSEvaluableType || rOperand instanceof JSCompositeTypeBaseImpl) {
      // Evaluable and composite types are substituted first; a changed result is checked again in
      // place of the original.
      final JSType substituted = rOperand.substitute();

      if (substituted != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(substituted, processingContext));
      }
      if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        final TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)rOperand;
        final JSType mappedParameter = mappedType.getParameterType();

        // Mapped types whose parameter is keyof-like get a dedicated assignability test before the
        // generic fallback.
        if (isTypeOperatorLikeType(mappedParameter)) {
          if (TypeScriptMappedJSTypeImpl.isDirectAssignableForMappedTypeWithTypeOperator(thisOperand, mappedType, processingContext, true)) {
            return AssignableResult.ASSIGNABLE;
          }
        }
      }

      // An evaluable type that substitution leaves unchanged is accepted as assignable, with a
      // cacheable result.
      if (rOperand instanceof JSEvaluableType) return AssignableResult.ASSIGNABLE;
    }

    if (rOperand instanceof JSWrapperType) {
      // Wrapper types are unwrapped with JSTypeUtils.unwrapType and checked again.
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(JSTypeUtils.unwrapType(rOperand), processingContext));
    }

    // Last resort: an ECMA target equivalent to the source is assignable. Otherwise NOT_SURE is
    // returned, which is not cacheable and leaves the decision to the caller.
    return thisOperand.isEcma() && thisOperand.isEquivalentTo(rOperand, processingContext) ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_SURE;
  }

  @Contract("null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType mappedParameter) {
    // True for a keyof type itself, or for a type parameter constrained by one, as in K extends
    // keyof T.
    return mappedParameter instanceof JSKeyofType ||
           mappedParameter instanceof JSGenericParameterImpl && ((JSGenericParameterImpl)mappedParameter).getConstraintType() instanceof JSKeyofType;
  }

  // all type expressions can be assigned to this type;
  // this types can be assigned to all type expressions

  public static boolean isAlwaysAssignableType(@NotNull JSType type, boolean isJavaScriptContext, @Nullable ProcessingContext processingContext, @Nullable PsiElement context) {
    // Because && binds tighter than ||, the JavaScript-context and strict-null conditions apply
    // only to null and undefined. Any, never, require-call types and unions reporting isAnyType
    // always qualify. Strict null checking comes from the processing context when one is given,
    // otherwise from the tsconfig settings of context.
    return type instanceof JSAnyType ||
           type instanceof TypeScriptNeverJSTypeImpl ||
           type instanceof JSRequireCallExpressionType ||
           (type instanceof JSUnionType && ((JSUnionType)type).isAnyType()) ||
           (type instanceof JSNullType || type instanceof JSUndefinedType) &&
           !isJavaScriptContext &&
           (processingContext != null ? !strictNullChecks(processingContext) : !TypeScriptConfigUtil.strictNullChecks(context));
  }

  public static boolean isAlwaysAssignableType(@NotNull JSType type, @Nullable PsiElement context) {
    // Takes the JavaScript flag from the type's own source and passes no processing context, so
    // strict null checking comes from the tsconfig of context.
    return isAlwaysAssignableType(type, type.getSource().isJavaScript(), null, context);
  }

  public static @Nullable JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass aClass, @NotNull JSGenericTypeImpl type, boolean genericEvaluation) {
    // Works only for TypeScript type-parameter owners that declare a type parameter list, or for
    // any such owner when genericEvaluation is true. Every other class yields null.
    if (aClass instanceof TypeScriptTypeParameterListOwner &&
        (((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList() != null || genericEvaluation)) {
      JSTypeSubstitutor substitutorForType =
        TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)aClass, type);

      JSType baseType = type.getType();
      JSRecordType withAppliedGenericArguments;
      // A base type referring to the static side builds the record of the class's static members;
      // any other base builds the instance record. The substitutor derived from the generic's type
      // arguments is applied to either one.
      if (baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC) {
        withAppliedGenericArguments = (JSRecordType)JSTypeUtils.applyGenericArguments(
          TypeScriptTypeParser.buildTypeFromClass(aClass, true), substitutorForType
        );
      }
      else {
        withAppliedGenericArguments = (JSRecordType)JSTypeUtils.applyGenericArguments(
          TypeScriptTypeParser.buildTypeFromClass(aClass, false), substitutorForType
        );
      }
      return withAppliedGenericArguments;
    }
    return null;
  }

  public static boolean isStrictTypeScriptUnionType(@NotNull JSUnionOrIntersectionType rOperand) {
    // Requires a JSTypeBaseImpl so the source flags can be read.
    assert (rOperand instanceof JSTypeBaseImpl);
    JSTypeBaseImpl jsTypeBase = (JSTypeBaseImpl)rOperand;

    // Strict means a strict TypeScript source with no any member; string | any is never strict,
    // even in a strict source.
    if (jsTypeBase.isTypeScript() && jsTypeBase.isSourceStrict()) {
      if (ContainerUtil.exists(rOperand.getTypes(), t -> t instanceof JSAnyType)) {
        return false;
      }

      return true;
    }
    return false;
  }

  public static boolean checkAssignableComposite(@NotNull JSType thisOperand,
                                                 @NotNull JSUnionOrIntersectionType rOperand,
                                                 @NotNull ProcessingContext beforeContext,
                                                 boolean checkAll) {
    // The whole check runs through executeJoinInferredGenerics, so generics inferred for each
    // member are joined into the outer mapping.
    return executeJoinInferredGenerics(context -> {
        // A union target contributes each of its members; any other target contributes itself as a
        // single type.
        StreamEx<JSType> thisTypes =
          thisOperand instanceof JSUnionType ? StreamEx.of(((JSUnionType)thisOperand).getTypes()) : StreamEx.of(thisOperand);
        // Collects the resolved type ids of the target's members after
        // getRegularTypeOfLiteralType, so a source member whose regular form shares one of these
        // ids is accepted without a full assignability check.
        Set<JSResolvedTypeId> thisTypeIds = thisTypes
          .map(t -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(t).getResolvedTypeId())
          .toSet();

        for (final JSType type : rOperand.getTypes()) {
          final boolean isAssignable =
            thisTypeIds.contains(TypeScriptTypeRelations.getRegularTypeOfLiteralType(type).getResolvedTypeId())
            || thisOperand.isDirectlyAssignableType(type, context);

          if (checkAll) {
            if (!isAssignable) {
              return false;
            }
          }
          else {
            if (isAssignable) {
              return true;
            }
          }
        }

        // Reached only when no member decided early. It yields true for all-mode and false for
        // any-mode, which also covers a composite with no members.
        return checkAll;
      },
                                       beforeContext, rOperand.getSource());
  }

  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType,
                                                  @NotNull JSFreshObjectLiteralType otherType) {

    // Targets of the Object type, and files whose tsconfig suppresses excess property checks,
    // accept any literal.
    if (ownType instanceof JSObjectType || excessPropertyChecksDisabled(ownType)) {
      return true;
    }

    Set<String> literalProperties = otherType.getPropertyNames();
    JSType finalType = ownType.substitute();

    // A union target passes if at least one member has no excess properties; a union with no
    // members passes.
    if (finalType instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)finalType).getTypes();
      if (types.isEmpty()) return true;

      // Computed once before the loop because it does not depend on the union member.
      Collection<String> properties = getObjectTypeProperties(otherType);

      for (JSType type : types) {
        if (checkExcessPropertiesForFinalType(type, properties, literalProperties)) {
          return true;
        }
      }
      return false;
    }

    return checkExcessPropertiesForFinalType(finalType, getObjectTypeProperties(otherType), literalProperties);
  }

  public static @NotNull Collection<String> getObjectTypeProperties(@NotNull JSFreshObjectLiteralType otherType) {
    // Builds the named Object instance type from the literal's source; its properties never count
    // as excess.
    JSType objectType = JSNamedType.createType("Object", otherType.getSource(), JSContext.INSTANCE);
    return objectType.asRecordType().getPropertyNames();
  }

  private static boolean checkExcessPropertiesForFinalType(@Nullable JSType finalType,
                                                           @NotNull Collection<String> objectTypeProperties,
                                                           @NotNull Collection<String> literalProperties) {
    // A missing final type or the Object type accepts any literal.
    if (finalType instanceof JSObjectType || finalType == null) {
      return true;
    }

    JSRecordType ownTypeAsRecord = finalType.asRecordType();
    // Records with indexers, or without properties, skip the check and accept the literal.
    if (!shouldCheckForExcessProperties(ownTypeAsRecord)) return true;
    Set<String> otherProps = new HashSet<>(literalProperties);
    Set<String> ownProps = ownTypeAsRecord.getPropertyNames();

    otherProps.removeAll(ownProps);

    otherProps.removeAll(objectTypeProperties);

    // For example, a literal with a and b against a target with only a leaves b after both
    // removals, so the check fails.
    return otherProps.size() == 0;
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    return !recordType.hasIndexers() && recordType.hasProperties();
  }

  public static boolean strictNullChecks(@Nullable ProcessingContext processingContext) {
    // Only an explicit TRUE counts; a null context or a missing key means strict null checks are
    // off.
    return processingContext != null &&
           Boolean.TRUE.equals(processingContext.get(JSTypeComparingContextService.NULL_CHECKS));
  }

  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    // Reads the tsconfig of the file the type came from; a missing or invalid file means checks
    // stay enabled.
    final PsiFile psiFile = type.getSource().getScope();
    if (psiFile != null && psiFile.isValid()) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(psiFile);
      if (config != null && config.suppressExcessPropertyChecks()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Without a generic mapping in the context, the command runs directly. Otherwise it runs against
   * a copy, and the original is restored before the inferred arguments are merged back. Callers
   * therefore see the original mapping object, extended with the new inferences.
   */
  public static boolean executeJoinInferredGenerics(@NotNull final Processor<? super ProcessingContext> command,
                                                    @NotNull ProcessingContext processingContext,
                                                    @NotNull JSTypeSource source) {
    final JSGenericMappings currentMap = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);

    if (currentMap == null) {
      return command.process(processingContext);
    }
    // The copy starts with an empty mapping, so only arguments inferred by this command are
    // collected in it.
    JSGenericMappings mappings = currentMap.copyWithMapping(MultiMap.createSmart());
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, mappings);
    boolean process = command.process(processingContext);
    // The original must be back in the context before merging; otherwise later lookups would keep
    // using the temporary copy.
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, currentMap);
    // merge the generic arguments inferred by the command back into the original mapping
    for (final Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : mappings.getMapping().entrySet()) {
      final Collection<JSType> types = entry.getValue();

      if (!types.isEmpty()) {
        // A generic inferred once, say T as string, is stored as is. Several inferences, say
        // string and number, are combined into one optimized composite built with the given
        // source.
        final JSType type =
          types.size() == 1
          ? types.iterator().next()
          : JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(source, new ArrayList<>(types)));
        currentMap.getMapping().putValue(entry.getKey(), type);
      }
    }

    return process;
  }
}
