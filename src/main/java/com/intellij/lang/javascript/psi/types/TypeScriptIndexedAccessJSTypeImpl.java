/*
 * Models a TypeScript indexed access type, an owner type read at a key type, as in `T[K]`, and
 * works out which member type that access stands for. Substitution replaces both parts, turns the
 * key into a set of key strings, then tries in turn a tuple element, property signatures (falling
 * back to class members), a computed-name property and a numeric or string index signature, and
 * yields `any` if all of these fail. Assignability first tries the substituted form, then compares
 * owners of two generic-keyed accesses, then falls back to the owner's constraint and to each
 * member of a union key constraint.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptIndexedAccessJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSEvaluableType, JSTypeWithIncompleteSubstitution {
  @NotNull private final JSType myOwner;
  @NotNull private final JSType myParameterType;
  /**
   * Computed at most once per instance and then reused by every substitution; this is sound
   * because owner and key are final.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(this::hasForeignGenericParameters);

  public TypeScriptIndexedAccessJSTypeImpl(@NotNull JSType owner, @NotNull JSType parameterType,
                                           @NotNull JSTypeSource source) {
    super(source);
    myOwner = owner;
    myParameterType = parameterType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    JSType owner = getOwner();
    // Brackets the owner only when the helper reports that it needs it, so that `[key]` applies to
    // the whole owner text.
    boolean wrap = JSTypeUtils.isNeedWrapTypeForSerialization(owner);
    if (wrap) builder.append("(");
    owner.buildTypeText(format, builder);
    if (wrap) builder.append(")");
    builder.append("[");
    JSType parameterType = getParameterType();
    parameterType.buildTypeText(format, builder);
    builder.append("]");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Covers the class and both parts, matching equivalence, which also compares owner and key.
    return Objects.hash(getClass(), getOwner().resolvedHashCode(), getParameterType().resolvedHashCode());
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType transformedOwner = JSTypeUtils.transformTypeHierarchySafe(getOwner(), childTransform);
    JSType transformedParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    // Keeps identity when neither part changed, so callers can detect "no change" with `==` and no
    // copy is made.
    if (transformedOwner == getOwner() && transformedParameterType == getParameterType()) return this;
    return new TypeScriptIndexedAccessJSTypeImpl(transformedOwner, transformedParameterType, getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A resolved form that differs from this type, such as a concrete member type, decides
    // assignability whenever it accepts the element.
    JSType substitute = substitute();
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) {
      return true;
    }

    JSType parameterType = getParameterType();
    // Two accesses that both use generic-parameter keys are compared by owner alone and the keys
    // are ignored: `T[K]` accepts `U[J]` exactly when `T` accepts `U`. This answer is final, so
    // the later checks are skipped.
    if (elementType instanceof TypeScriptIndexedAccessJSTypeImpl &&
        parameterType instanceof JSGenericParameterImpl &&
        ((TypeScriptIndexedAccessJSTypeImpl)elementType).getParameterType() instanceof JSGenericParameterImpl) {
      JSType thisOwner = getOwner();
      JSType otherOwner = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
      return thisOwner.isDirectlyAssignableType(otherOwner, processingContext);
    }

    JSType owner = getOwner();
    // For an owner `T extends {a: string}`, retries as `{a: string}[K]`; a failure here still lets
    // the key-constraint check below run.
    if (owner instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)owner).getConstraintType();
      if (constraintType != null
        && new TypeScriptIndexedAccessJSTypeImpl(constraintType, parameterType, getSource())
             .isDirectlyAssignableType(elementType, processingContext)) {
        return true;
      }
    }

    // For a key `K extends "a" | "b"`, checks `owner["a"]` and then `owner["b"]`; one success is
    // enough. Only constraints that substitute to a union are expanded.
    if (parameterType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)parameterType).getConstraintType();
      if (constraintType != null) {
        JSType subst = constraintType.substitute();
        if (subst instanceof JSUnionType) {
          for (JSType type : ((JSUnionType)subst).getTypes()) {
            if (new TypeScriptIndexedAccessJSTypeImpl(owner, type, getSource())
                  .isDirectlyAssignableType(elementType, processingContext)) {
              return true;
            }
          }
        }
      }
    }
    
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptIndexedAccessJSTypeImpl(getOwner(), getParameterType(), source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptIndexedAccessJSTypeImpl indexedAccessJSType = (TypeScriptIndexedAccessJSTypeImpl)type;
    return indexedAccessJSType.getOwner().isEquivalentTo(getOwner(), context, allowResolve)
           && indexedAccessJSType.getParameterType().isEquivalentTo(getParameterType(), context, allowResolve);
  }

  @Nullable
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Types that hold foreign generic parameters are returned unchanged rather than substituted.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      return this;
    }
    return substituteInternal(context);
  }

  private boolean hasForeignGenericParameters() {
    return JSTypeUtils.hasForeignGenericParameter(getOwner()) || JSTypeUtils.hasForeignGenericParameter(getParameterType());
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    // Uses a fresh context and stores the result in the per-type cache under
    // `SUBSTITUTE_COMPLETE`, so repeated calls substitute only once.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  @Nullable
  public JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    JSType owner = getOwner();
    owner = context.substituteNested(owner);
    // A null from either nested substitution makes the whole result null.
    if (owner == null) {
      return null;
    }
    JSType parameterType = getParameterType();
    JSType parameterTypeExpanded = context.substituteNested(parameterType);
    if (parameterTypeExpanded == null) {
      return null;
    }
    // For example, `"a" | "b"` gives `["a", "b"]`, `1` gives `["1"]`, and a plain `string` gives
    // no keys.
    Collection<String> parameterStrings = getParameterStrings(parameterTypeExpanded);

    // Check for Tuple index
    if (owner instanceof JSTupleType &&
        parameterStrings.size() == 1) {
      String next = parameterStrings.iterator().next();
      if (!StringUtil.isEmpty(next) && StringUtil.isDecimalDigit(next.charAt(0))) {
        try {
          int index = Integer.parseInt(next);
          if (((JSTupleType)owner).hasTypeByIndex(index)) {
            JSType type = ((JSTupleType)owner).getTypeByIndex(index);
            if (type != null) {
              return type;
            }
          }
        }
        catch (NumberFormatException ignored) {
        }
      }
    }

    // Removes duplicate keys. Iteration order is unspecified, so the member order of a composite
    // result need not follow the key order.
    Set<String> strings = new HashSet<>(parameterStrings);
    JSRecordType recordType = null;

    List<JSType> result = ContainerUtil.newSmartList();
    if (!strings.isEmpty()) {
      Map<String, JSRecordType.PropertySignature> allSignatures = null;

      // Kept so the index-signature step below can reuse it instead of converting the owner a
      // second time.
      recordType = owner.asRecordType();
      boolean isStrictNullChecks = TypeScriptConfigUtil.strictNullChecks(getSourceElement());

      for (String s : strings) {
        JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(s);
        if (propertySignature == null) {
          // The class-member map is built at most once per call, and only when some key is missing
          // from the record type.
          if (allSignatures == null) {
            allSignatures = new HashMap<>();
            collectPropertySignatures(owner, allSignatures);
          }
          propertySignature = allSignatures.get(s);
        }
        // A key without a signature or without a type adds nothing; if no key adds anything, the
        // later fallbacks run.
        if (propertySignature == null) {
          continue;
        }
        JSType type = propertySignature.getJSType();
        if (type == null) {
          continue;
        }
        boolean addedModifiedType = false;
        if (owner instanceof JSTypeImpl) {
          JSResolvedTypeInfo info = ((JSTypeImpl)owner).resolveType();
          // Enum owners name the member itself: with type text `E` and key `A` this builds `E.A`,
          // allowing widening, instead of using the field's value type.
          if (info.isEnum() && propertySignature instanceof TypeScriptEnumField) {
            JSTypeImpl modifiedType =
              ((JSTypeImpl)
                JSNamedTypeFactory.createType(type.getTypeText() + "." + s, type.getSource(), JSTypeContext.INSTANCE, false)).copyWithAllowWidening(true);
            // Under strict null checks an optional property `a?: string` contributes `string |
            // undefined`.
            addType(result, modifiedType, isStrictNullChecks && propertySignature.isOptional());
            addedModifiedType = true;
          }
        }
        if (!addedModifiedType) {
          addType(result, type, isStrictNullChecks && propertySignature.isOptional());
        }
      }

      if (result.size() != 0) {
        // One member type is returned as is; several, for example from `"a" | "b"`, are combined
        // into one composite type.
        return result.size() == 1 ? result.get(0) : new JSCompositeTypeImpl(getSource(), result);
      }
    }

    // From here on the expanded key is used; nothing above this point was resolved for it.
    parameterType = parameterTypeExpanded;
    JSType type = TypeScriptLiteralKeyUtil.getTypeFromComputedNameProperty(owner, parameterType);
    if (type != null) {
      return type;
    }

    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());
    JSRecordType.IndexSignatureKind expectedIndexer = JSRecordType.IndexSignatureKind.UNKNOWN;
    // Numeric is tested first, so a `number` or for-in string key looks for a numeric indexer.
    // `string`, or a union whose members are all strings or numbers such as `string | number`,
    // looks for a string indexer. Any other key skips indexers entirely.
    if (isAssignableToCommonType(parameterType, "number", processingContext) || parameterType instanceof JSForInStringType) {
      expectedIndexer = JSRecordType.IndexSignatureKind.NUMERIC;
    }
    else if (isAssignableToCommonType(parameterType, "string", processingContext) ||
             parameterType instanceof JSUnionType && ((JSUnionType)parameterType).getTypes().stream()
               .allMatch((t) -> isAssignableToCommonType(t, "string", processingContext) ||
                                isAssignableToCommonType(t, "number", processingContext))) {
      expectedIndexer = JSRecordType.IndexSignatureKind.STRING;
    }

    if (expectedIndexer != JSRecordType.IndexSignatureKind.UNKNOWN) {
      if (recordType == null) {
        recordType = owner.asRecordType();
      }
      // Holds whichever kind of indexer was requested; when the owner has none, the result falls
      // through to `any`.
      JSRecordType.IndexSignature stringIndexer = recordType.findIndexer(expectedIndexer);
      if (stringIndexer != null) {
        return stringIndexer.getMemberType();
      }
    }

    // The final fallback: any access that cannot be resolved becomes `any` with this type's
    // source.
    return JSAnyType.get(this.getSource());
  }

  private static void addType(@NotNull List<JSType> result, @NotNull JSType type, boolean addUndefined) {
    if (addUndefined) {
      // The wrapping is applied before the type is added, so the list only ever holds the final
      // form.
      type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
    }
    result.add(type);
  }

  /**
   * Walks resolvable types through their class declarations and recurses into each intersection
   * member. Because entries are put by name, a later same-named member replaces an earlier one.
   */
  private static void collectPropertySignatures(@Nullable JSType ownerType,
                                                @NotNull Map<String, JSRecordType.PropertySignature> signatures) {
    if (ownerType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)ownerType).resolveType();
      collectClassSignatures(resolvedTypeInfo, signatures);
    }

    if (ownerType instanceof JSIntersectionType) {
      for (JSType type : ((JSIntersectionType)ownerType).getTypes()) {
        collectPropertySignatures(type, signatures);
      }
    }
  }

  private static void collectClassSignatures(@Nullable JSResolvedTypeInfo resolvedTypeInfo,
                                             @NotNull Map<String, JSRecordType.PropertySignature> signatures) {
    if (resolvedTypeInfo == null) return;

    // Only class declarations are read. Members that are not property signatures, such as methods
    // that are not signatures, are skipped.
    for (JSClass aClass : resolvedTypeInfo.getDeclarationsOfType(JSClass.class)) {
      for (Object member : aClass.getMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          signatures.put(((JSRecordType.PropertySignature)member).getMemberName(), (JSRecordType.PropertySignature)member);
        }
      }
    }
  }


  private boolean isAssignableToCommonType(@NotNull JSType parameterType, @NotNull String typeName,
                                           @NotNull ProcessingContext context) {
    // A fresh special type such as `number` or `string` is created on every call; a null special
    // type counts as not assignable.
    JSType commonType =
      JSSpecialNamedTypeImpl.getSpecialType(typeName, getSource(), JSTypeContext.INSTANCE, false);
    return commonType != null && commonType.isDirectlyAssignableType(parameterType, context);
  }

  @Nullable
  private static String getEnumConstFieldValue(TypeScriptEnumField field) {
    // A string constant wins. A numeric constant is returned in its string form, so an enum member
    // `= 1` gives `"1"`, and a member with neither kind of value gives null.
    EnumConstantValue value = field.getConstantValue();
    String stringValue = value.getStringValue();
    if (stringValue != null) {
      return stringValue;
    }

    Double numericValue = value.getNumericValue();
    if (numericValue != null) {
      return value.getAsString();
    }
    return null;
  }

  @NotNull
  public static Collection<String> getParameterStrings(@NotNull JSType expandedType) {
    if (expandedType instanceof JSStringLiteralTypeImpl) {
      // `createMaybeSingletonList` yields an empty list when the literal text is null.
      return ContainerUtil.createMaybeSingletonList(((JSStringLiteralTypeImpl)expandedType).getLiteral());
    }
    else if (expandedType instanceof JSNumberLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSNumberLiteralTypeImpl)expandedType).getValueAsString());
    }
    else if (expandedType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)expandedType).resolveType();
      // A single enum member as key stands for its constant value, for example `E.A = "x"` gives
      // `["x"]`.
      if (info.isEnumLiteral()) {
        TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          String constFieldValue = getEnumConstFieldValue(field);
          if (constFieldValue != null) {
            return ContainerUtil.createMaybeSingletonList(constFieldValue);
          }
        }
      }
      // A whole enum as key gives all member values, but one member without a constant value makes
      // the whole result empty.
      if (info.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = info.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          JSField[] fields = tsEnum.getFields();
          List<String> fieldValues = new ArrayList<>(fields.length);
          for (JSField field : fields) {
            String constFieldValue = getEnumConstFieldValue((TypeScriptEnumField)field);
            if (constFieldValue == null) {
              return ContainerUtil.emptyList();
            }
            fieldValues.add(constFieldValue);
          }
          return fieldValues;
        }
      }
      // Any other resolvable key, such as `string` or a class, has no known key strings.
      return Collections.emptySet();
    }
    else if (expandedType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)expandedType).getConstraintType();
      if (constraintType != null) {
        // A generic key is replaced by the keys of its substituted constraint; an unconstrained
        // parameter gives none.
        return getParameterStrings(constraintType.substitute());
      }
      return Collections.emptySet();
    }
    else if (expandedType instanceof JSUnionType) {
      // A union key gives the union of its members' keys, without duplicates and in first-seen
      // order.
      Set<String> result = new LinkedHashSet<>();
      for (JSType jsType : ((JSUnionType)expandedType).getTypes()) {
        result.addAll(getParameterStrings(jsType));
      }
      return result;
    }
    else if (expandedType instanceof JSIntersectionType) {
      // An intersection key narrows the set: `("a" | "b") & ("b" | "c")` gives `{"b"}`.
      Set<String> strings = new HashSet<>();
      for (JSType constituent : ((JSIntersectionType)expandedType).getTypes()) {
        if (strings.isEmpty()) {
          strings.addAll(getParameterStrings(constituent));
        }
        else {
          strings.retainAll(getParameterStrings(constituent));
        }
      }
      return strings;
    }
    else {
      // Other kinds are substituted completely and retried only when that produces a different
      // type, which keeps this step from recursing forever on a type that does not change.
      JSType substitute = JSTypeWithIncompleteSubstitution.substituteCompletely(expandedType);
      if (substitute != expandedType) {
        return getParameterStrings(substitute);
      }
    }
    return ContainerUtil.emptyList();
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visits the owner first and then the key, the same order in which the type text prints them.
    getOwner().accept(visitor);
    getParameterType().accept(visitor);
  }

  @NotNull
  public JSType getOwner() {
    return myOwner;
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }
}
