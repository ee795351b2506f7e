/*
 * Models a TypeScript mapped type of the form {[K in P]: R}, with optional readonly, -readonly, ?
 * and -? modifiers, and expands it into concrete record, array, tuple or composite types.
 * Substitution first tries distributeType, which maps keyof over unions, arrays and tuples element
 * by element. Otherwise it takes the literal keys produced by the substituted parameter type and
 * builds one property signature per key. Each property's type comes either from the owner type,
 * when R is an indexed access by K, or from R with K replaced by the key. Each property's source
 * elements are gathered from the keyof'd record, from alias and enum literals, and from key types.
 * Assignability and equivalence checks reuse the same parameter, result and modifier data,
 * guarding recursion through a map stored in the processing context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSRecordType.TypeMember;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.IndexSignatureImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptMappedJSTypeImpl
  extends JSTypeBaseImpl
  implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution, JSDistributedType, JSEvaluableType, JSTypeWithGenericParameters {
  /**
   * Context key for the recursion-guard map used by
   * isDirectAssignableForMappedTypeWithTypeOperator, mapping the resolved id of the operand's base
   * type to the resolved ids already being compared.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY = Key.create("convert.as.index.key");

  /**
   * When both readonly and minusReadonly are set, buildTypeTextImpl prints -readonly, while for
   * the optional pair it prints ? over -?.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  private final boolean myOptional;
  private final boolean myMinusOptional;
  private final @NotNull JSTypeGenericId myParameterId;
  private final @NotNull JSType myParameterType;
  private final @NotNull JSType myResultType;
  /**
   * Computed at most once; true when the parameter type refers to generic parameters other than
   * this mapped type's own K, in which case substituteImpl leaves the type unchanged.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(() -> JSTypeUtils.hasForeignGenericParameter(getParameterType(), ContainerUtil
    .newHashSet(getParameterId())));
  
  /**
   * The argument order is readonly, optional, minusReadonly, minusOptional, which differs from the
   * field order; every copy in this class passes the flags in this argument order.
   */
  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean readonly,
                                    boolean optional,
                                    boolean minusReadonly,
                                    boolean minusOptional,
                                    @NotNull JSTypeGenericId parameterId,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = readonly;
    myMinusReadonly = minusReadonly;
    myOptional = optional;
    myMinusOptional = minusOptional;
    myParameterId = parameterId;
    myParameterType = parameterType;
    myResultType = resultType;
  }

  /**
   * Example: readonly set, optional set, parameter K, parameter type keyof T and result T[K] print
   * as {readonly [K in keyof T]?<separator>T[K]}.
   */
  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("{");
    boolean readonly = isReadonly();
    boolean minusReadonly = isMinusReadonly();
    if (readonly || minusReadonly) {
      builder.append(minusReadonly ? "-readonly " :"readonly ");
    }

    builder.append("[");
    String name = getParameterName();
    builder.append(name);
    builder.append(" in ");
    getParameterType().buildTypeText(format, builder);
    builder.append("]");

    boolean optional = isOptional();
    boolean minusOptional = isMinusOptional();
    if (optional || minusOptional) {
      builder.append(optional ? "?" : "-?");
    }
    builder.append(getTypeSeparator());
    getResultType().buildTypeText(format, builder);
    builder.append("}");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Modifier flags and the parameter id are left out of the hash, so types differing only in
    // them share a hash value and are told apart by isEquivalentToWithSameClass.
    return Objects.hash(getClass(), getParameterType().resolvedHashCode(), getResultType().resolvedHashCode());
  }

  @Override
  protected @NotNull TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType parameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    JSType resultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    // Returning this when neither child changed preserves identity, which callers such as
    // isDirectlyAssignableTypeImpl rely on when they test substitute != this.
    if (parameterType == getParameterType() && resultType == getResultType()) {
      return this;
    }
    return new TypeScriptMappedJSTypeImpl(getSource(),
                                          isReadonly(),
                                          isOptional(),
                                          isMinusReadonly(),
                                          isMinusOptional(),
                                          myParameterId,
                                          parameterType,
                                          resultType);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptMappedJSTypeImpl(
      source, myReadonly, myOptional, myMinusReadonly, myMinusOptional, myParameterId, myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // If substitution expands the mapped type into something else, assignability is decided
    // entirely by that expanded type.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }

    JSType paramType = getParameterType();
    // For a parameter such as keyof X, the mapped type accepts an operand when the operand indexed
    // by K is assignable to the result type.
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType) &&
        isDirectAssignableForMappedTypeWithTypeOperator(elementType, this, processingContext, false)) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public Set<JSTypeGenericId> getGenericIds() {
    // Only the mapped parameter K is declared by this type; generics used inside P or R belong to
    // outer declarations.
    return Collections.singleton(myParameterId);
  }

  /**
   * Checks a mapped type whose parameter is a type-operator-like type against an operand:
   * the operand indexed by the mapped type parameter is compared with the result type of the mapped type.
   * @param isDirectComparing true if the indexed operand has to accept the result type, false for the inverse check
   */
  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull JSType operand,
                                                                        @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext, boolean isDirectComparing) {
    String parameterName = mappedType.getParameterName();
    JSType paramType = mappedType.getParameterType();
    // A named type built from the parameter's name acts as the index K when forming operand[K].
    JSType nameAsType = JSNamedTypeFactory.createType(parameterName, mappedType.getSource(), JSTypeContext.INSTANCE);
    // The recursion guard is keyed by the operand's base owner, so A, A[K] and A[K][L] all count
    // as the same comparison.
    JSType typeForGuard = getSubstitutionTypeInIndexAccess(operand);

    // The lambda is the actual check: it builds operand[type] and compares it with the result type
    // in the direction chosen by isDirectComparing, returning false on the first mismatch.
    return JSRecursiveTypeUtil.computeWithRecursiveTypes(typeForGuard.getResolvedTypeId(), nameAsType.getResolvedTypeId(),
                                     CONVERT_TO_INDEX_ACCESS_KEY, nameAsType,
                                     processingContext, (type, ctx) -> {
        TypeScriptIndexedAccessJSTypeImpl indexedType = new TypeScriptIndexedAccessJSTypeImpl(operand, type, mappedType.getSource());
        JSType result = mappedType.getResultType();
        if (!isAssignableDirectOrInverseType(indexedType, result, ctx, isDirectComparing)) return false;
        // During generic inference with a bare generic parameter as constraint, keyof operand is
        // also compared with that parameter so the evaluator can record a substitution; the result
        // of that comparison is ignored and the method still returns true.
        if (JSGenericTypesEvaluator.isGenericProcessingInProgress(ctx) && paramType instanceof JSGenericParameterImpl) {
          // register the potential substitution
          TypeScriptTypeOperatorJSTypeImpl typeOperator = new TypeScriptTypeOperatorJSTypeImpl(operand, operand.getSource());
          isAssignableDirectOrInverseType(typeOperator, paramType, ctx, isDirectComparing);
        }
        return true;
      });
  }

  /**
   * With direct true, thisType must accept rType; with direct false the roles swap and rType must
   * accept thisType.
   */
  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType,@NotNull JSType rType,
                                                         @NotNull ProcessingContext context, boolean direct) {
    return direct ? thisType.isDirectlyAssignableType(rType, context) : rType.isDirectlyAssignableType(thisType, context);
  }
  /**
   * Unwraps nested indexed accesses to their innermost owner, e.g. T[K][L] becomes T[K] and then
   * T; a non-indexed type is returned as is.
   */
  public static @NotNull JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    return elementType;
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // When the parameter type mentions outer generics, the key set is not yet known, so the type
    // stays unexpanded.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) return this;

    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Full substitution uses a fresh context and is cached on this instance under
    // SUBSTITUTE_COMPLETE, so repeated calls compute it once.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  public boolean hasForeignGenericParameters() {
    return myHasForeignParameters.getValue() == Boolean.TRUE;
  }

  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // Distribution over keyof of unions, arrays and tuples is tried before key enumeration; a
    // distributed result is returned without further substitution.
    JSType distributeType = distributeType();
    if (distributeType != this) {
      return distributeType;
    }

    JSType parameterType = getParameterType();
    JSType originalResultType = getResultType();
    JSType type = context.substituteNested(parameterType);
    // A null from substituting the parameter or result type propagates as null, meaning no
    // substitution could be made.
    if (type == null) return null;

    // The key strings are the literal values of the substituted parameter type, e.g. "a" | "b"
    // yields a and b.
    Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    if (strings.isEmpty()) {
      // With no literal keys, a plain string or number parameter becomes an index signature, e.g.
      // {[K in string]: number} becomes {[x: string]: number} with the unsubstituted result type;
      // any other keyless parameter becomes any.
      if (type instanceof JSStringType || type instanceof JSNumberType) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(new IndexSignatureImpl(type, originalResultType, getSourceElement(), false)));
      }
      return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
    }

    // The result type is substituted only after the key set is known to be non-empty.
    JSType resultType = context.substituteNested(originalResultType);
    if (resultType == null) {
      return null;
    }

    boolean hasOptionalKeyword = isOptional();
    boolean hasMinusOptionalKeyword = isMinusOptional();

    List<TypeMember> result = ContainerUtil.newSmartList();

    JSRecordType originalType = getOriginalType(parameterType);
    MultiMap<String, PsiElement> sources = buildLiteralSourceElementsMap(parameterType);
    // Homomorphic case: the result is X[K] with K being this mapped parameter, so property types
    // are copied from X rather than computed per key.
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl && isParameter(myParameterId, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {
      TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;
      JSType owner = accessJSType.getOwner();
      // An any owner gives every key a plain any type; optionality then comes only from the ?
      // keyword.
      if (JSTypeUtils.isAnyType(owner)) {
        JSAnyType pureAny = JSAnyType.get(owner.getSource());
        for (String string : strings) {
          result.add(new PropertySignatureImpl(string, pureAny, hasOptionalKeyword, isReadonly(), type.getSourceElement()));
        }
      } else {
        JSRecordType ownerRecordType = owner.asRecordType();
        Set<String> propertyNames = new HashSet<>(strings);
        // Iteration follows the owner's members, so keys absent from the owner produce no property
        // and the output order is the owner's member order.
        for (TypeMember member : ownerRecordType.getTypeMembers()) {
          if (member instanceof PropertySignature propertySignature) {
            String memberName = propertySignature.getMemberName();
            if (propertyNames.contains(memberName)) {
              // The declaration from the keyof'd record is preferred for optionality; otherwise
              // the merged source is used, but only when it has a single element that is a
              // TypeMember.
              TypeMember originalSignature = originalType != null ? originalType.findPropertySignature(memberName) : null;
              MemberSource source = computeCommonMemberSource(sources, originalType, propertySignature, memberName);
              if (originalSignature == null) {
                PsiElement element = source.getSingleElement();
                originalSignature = element instanceof TypeMember ? (TypeMember)element : null;
              }
              // Example: {[K in keyof T]: T[K]} with T = {a: string; b?: number} yields a: string
              // and b?: number; adding -? makes b required and adding ? makes both optional.
              boolean propIsOptional = canPropagateOptionalStatus(parameterType) &&
                                       calcOptionality(originalSignature, hasOptionalKeyword, hasMinusOptionalKeyword);
              result.add(
                new PropertySignatureImpl(
                  memberName,
                  propertySignature.getJSType(),
                  propIsOptional,
                  isReadonly(),
                  source)
              );
            }
          }
        }
      }
    }
    else {
      // Non-homomorphic case: each key is substituted for K inside the result type; when P
      // involves keyof, the key is a key type that remembers its base records, otherwise a plain
      // string literal type.
      List<JSRecordType> keyBases = getKeyBases(parameterType);
      for (String string : strings) {
        JSType toReplace = !keyBases.isEmpty()
                           ? new JSTypeKeyTypeImpl(string, keyBases, originalResultType.getSource())
                           : new JSStringLiteralTypeImpl(string, false, originalResultType.getSource());

        // Only occurrences of this mapped parameter's id are replaced, and the replacement runs on
        // the unsubstituted result type; e.g. {[K in "a" | "b"]: Box<K>} yields a: Box<"a"> and b:
        // Box<"b">.
        JSType propertyType = originalResultType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase() {
          @Override
          public @NotNull JSType fun(JSType el) {
            if (isParameter(myParameterId, el)) {
              return toReplace;
            }
            return el;
          }
        });

        // No property signature exists here, so the source starts empty and is built from the
        // original record and the literal source map only.
        MemberSource source = computeCommonMemberSource(sources, originalType, null, string);
        PsiElement sourceSingleElement = source.getSingleElement();
        TypeMember originalSourceProperty = sourceSingleElement instanceof TypeMember ? (TypeMember)sourceSingleElement : null;
        boolean propIsOptional = canPropagateOptionalStatus(parameterType) &&
                                 calcOptionality(originalSourceProperty, hasOptionalKeyword, hasMinusOptionalKeyword);
        result.add(
          new PropertySignatureImpl(
            string,
            propertyType,
            propIsOptional,
            isReadonly(),
            source)
        );
      }
    }
    // The record takes the source of the keyof'd record when one exists, so navigation leads to
    // that record.
    return new JSRecordTypeImpl(originalType != null ? originalType.getSource() : getSource(), result);
  }

  /**
   * Optionality may always be copied from non-composite parameter types; union or intersection
   * parameters propagate it only when their source element is a type operator such as keyof.
   */
  private static boolean canPropagateOptionalStatus(@Nullable JSType parameterType) {
    if (!(parameterType instanceof JSUnionOrIntersectionType)) return true;
    return parameterType.getSourceElement() instanceof TypeScriptTypeOperator;
  }

  /**
   * Returns the record types referenced by keyof, either the single keyof parameter or every keyof
   * member of a union or intersection; other members are skipped, e.g. keyof A | "x" gives only
   * A's record.
   */
  private static @NotNull List<JSRecordType> getKeyBases(@Nullable JSType parameterType) {
    if (parameterType instanceof JSKeyofType) {
      return Collections.singletonList(((JSKeyofType) parameterType).getReferencedType().asRecordType());
    }

    if (parameterType instanceof JSUnionOrIntersectionType) {
      return ((JSUnionOrIntersectionType)parameterType).getTypes()
        .stream()
        .filter(t -> t instanceof JSKeyofType)
        .map(t -> ((JSKeyofType)t).getReferencedType().asRecordType())
        .collect(Collectors.toList());
    }

    return ContainerUtil.emptyList();
  }

  /**
   * A property is optional when the ? keyword is present, or when the candidate is an optional
   * property signature and -? is absent; e.g. an optional source with -? and no ? gives false.
   */
  private static boolean calcOptionality(@Nullable TypeMember candidate,
                                         boolean hasOptionalKeyword,
                                         boolean hasMinusOptionalKeyword) {
    boolean propIsOptional = hasOptionalKeyword;
    if (candidate instanceof PropertySignature) {
      propIsOptional |= !hasMinusOptionalKeyword && ((PropertySignature)candidate).isOptional();
    }
    return propIsOptional;
  }

  /**
   * Collects the types that keyof refers to, descending into union and intersection members; alias
   * resolution through JSResolvableType happens only at the top-level call because recursive calls
   * pass false.
   */
  private static @NotNull List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {
    if (type instanceof JSKeyofType) {
      return ContainerUtil.createMaybeSingletonList(((JSKeyofType)type).getReferencedType());
    }
    if (type instanceof JSUnionOrIntersectionType) {
      List<JSType> types = new ArrayList<>();
      for (JSType part : ((JSUnionOrIntersectionType)type).getTypes()) {
        types.addAll(collectReferencedTypes(part, false));
      }
      return types;
    }
    if (expandTypeof && type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      JSType alias = info.getAliasedType();
      if (alias != null) {
        return collectReferencedTypes(alias, false);
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * No referenced types gives null, one gives its record, and several are combined into one
   * composite record, e.g. keyof A | keyof B.
   */
  private static @Nullable JSRecordType getOriginalType(@Nullable JSType type) {
    final List<JSType> types = collectReferencedTypes(type, true);
    if (types.size() == 0) return null;
    if (types.size() == 1) return types.get(0).asRecordType();

    // Holds because a non-empty list can only come from a non-null type.
    assert type != null;
    return new JSCompositeTypeImpl(type.getSource(), types).asRecordType();
  }

  /**
   * Merges, for one member name, the property's own source, the matching property source of the
   * original record and the extra literal elements; all are re-tagged with this type's mapped
   * member kind.
   */
  private @NotNull MemberSource computeCommonMemberSource(@NotNull MultiMap<String, PsiElement> extraSourceElements,
                                                          @Nullable JSRecordType originalType,
                                                          @Nullable PropertySignature propertySignature,
                                                          @NotNull String memberName) {
    MemberSource source = propertySignature == null ? JSRecordMemberSourceFactory.createEmptySource() : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());
    if (originalType != null) {
      PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          } else {
            source = JSRecordMemberSourceFactory.createSource(ContainerUtil.concat(source.getAllSourceElements(), originalSignatureSource.getAllSourceElements()), getMemberSourceKind());
          }
        }
      }
    }

    // The HashSet removes elements reachable through several routes, so the order of the resulting
    // source elements is not preserved.
    HashSet<PsiElement> sourceElements = new HashSet<>();
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }
    sourceElements.addAll(extraSourceElements.get(memberName));
    return JSRecordMemberSourceFactory.createSource(new ArrayList<>(sourceElements), getMemberSourceKind());
  }

  private@NotNull MemberSourceKind getMemberSourceKind() {
    // The kind is derived from all four modifiers so that members keep a record of how the mapping
    // changed them.
    return MemberSourceKind.getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
  }

  /**
   * A null parameter gives an empty map; the map is set-valued, so the same element recorded twice
   * under one key is kept once.
   */
  private static @NotNull MultiMap<String, PsiElement> buildLiteralSourceElementsMap(@Nullable JSType type) {
    if (type == null) return MultiMap.empty();
    MultiMap<String, PsiElement> set = MultiMap.createSet();
    fillExtraLiteralSourceElements(type, set, 0);
    return set;
  }

  /**
   * Bounds the recursion over nested unions and intersections in fillExtraLiteralSourceElements.
   */
  private static final int MAX_SOURCE_DEPTH = 10;

  private static void fillExtraLiteralSourceElements(@Nullable JSType type,
                                                     @NotNull MultiMap<String, PsiElement> sourceElements,
                                                     int depth) {
    if (depth > MAX_SOURCE_DEPTH) return;

    if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      // For a type alias, literals are taken from the aliased type and nothing else is inspected.
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(sourceElements, typeInfo.getAliasedType());
        return;
      }

      // An enum with literal values contributes every member whose constant is a string, keyed by
      // that string; a single enum literal contributes just its own member.
      if (typeInfo.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            putIfStringLiteral(sourceElements, (TypeScriptEnumField)field);
          }
        }
      } else if (typeInfo.isEnumLiteral()) {
        TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          putIfStringLiteral(sourceElements, field);
        }
      }
    }

    // After expansion, union and intersection parts are flattened and visited one level deeper,
    // while key types and tagged literal keys add their own source elements directly.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSUnionOrIntersectionType) {
      for (JSType part : JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(),
                                                              ((JSUnionOrIntersectionType)type).getClass())) {
        fillExtraLiteralSourceElements(part, sourceElements, depth + 1);
      }
    }
    if (type instanceof JSTypeKeyTypeImpl) {
      String literal = ((JSTypeKeyTypeImpl)type).getLiteral();
      sourceElements.putValues(literal, ((JSTypeKeyTypeImpl)type).getKeySourceElements());
    }
    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement owner = type.getSource().getSourceElement();
      if (owner instanceof TypeScriptStringLiteralType) {
        String literal = ((JSTaggedLiteralKeyTypeImpl)type).getLiteral();
        sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
      }
    }
  }

  private static void putIfStringLiteral(@NotNull MultiMap<String, PsiElement> sourceElements, @NotNull TypeScriptEnumField field) {
    final String stringValue = field.getConstantValue().getAsString();
    // Constants that StringUtil.isEmpty rejects add nothing to the map.
    if (!StringUtil.isEmpty(stringValue)) {
      sourceElements.putValue(stringValue, new TypeScriptLiteralBasedPropertyElementImpl(stringValue, field));
    }
  }

  private static void addSourceElementsFromAliasedType(MultiMap<String, PsiElement> sourceElements, JSType typedef) {
    // The visitor always returns true so every expanded part is visited; literals owned by a
    // literal type get a synthetic property element, while field or property owners are stored
    // directly, and only when the literal is a key type.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl) {
        PsiElement owner = t.getSource().getSourceElement();
        String literal = ((JSStringLiteralTypeImpl)t).getLiteral();
        if (owner instanceof TypeScriptLiteralType) {
          sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
        }
        else if ((owner instanceof JSField ||
                  owner instanceof JSProperty) && t instanceof JSTypeKeyTypeImpl) {
          sourceElements.putValue(literal, owner);
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  private static boolean isParameter(@NotNull JSTypeGenericId id, @NotNull JSType el) {
    // Matches only mapped-type generic parameters with the same id, so parameters of nested mapped
    // types with other ids are left untouched.
    return el instanceof TypeScriptMappedTypeGenericParameterImpl && id.equals(((TypeScriptMappedTypeGenericParameterImpl)el).getGenericId());
  }

  public boolean isReadonly() {
    return myReadonly;
  }

  public boolean isMinusReadonly() {
    return myMinusReadonly;
  }

  public boolean isMinusOptional() {
    return myMinusOptional;
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Compares all four modifier flags and the parameter and result types; the parameter id itself
    // is not compared.
    TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    return isReadonly() == mappedType.isReadonly() &&
           isMinusReadonly() == mappedType.isMinusReadonly() &&
           isOptional() == mappedType.isOptional() &&
           isMinusOptional() == mappedType.isMinusOptional() &&
           getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
           getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
  }

  public @NotNull JSType getParameterType() {
    return myParameterType;
  }

  public @NotNull JSType getResultType() {
    return myResultType;
  }

  public boolean isOptional() {
    return myOptional;
  }

  public @NotNull String getParameterName() {
    return myParameterId.getName();
  }

  public @NotNull JSTypeGenericId getParameterId() {
    return myParameterId;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  public @NotNull JSType distributeType() {
    // Only a keyof parameter can distribute; any other parameter type leaves the mapped type
    // unexpanded.
    JSType parameterType = getParameterType();
    if (parameterType instanceof JSKeyofType) {
      return distributeByKey(((JSKeyofType)parameterType).getReferencedType());
    }

    return this;
  }

  private @NotNull JSType distributeByKey(JSType keyType) {
    // A non-literal primitive passes through unchanged, e.g. {[K in keyof T]: T[K]} with T =
    // string gives string.
    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) {
      return keyType;
    }

    // Unions distribute member by member, e.g. T = A | B gives {[K in keyof A]: A[K]} and {[K in
    // keyof B]: B[K]}, combined in one composite type.
    if (keyType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType resultType = getResultType();
      for (JSType type : types) {
        newTypes.add(new TypeScriptMappedJSTypeImpl(
          getSource(),
          isReadonly(),
          isOptional(),
          isMinusReadonly(),
          isMinusOptional(),
          myParameterId,
          new TypeScriptTypeOperatorJSTypeImpl(type, getSource()), transformForIndexer(keyType, myParameterId, type, resultType, true)));
      }

      return new JSCompositeTypeImpl(getSource(), newTypes);
    }

    // Arrays map their element type: S replaces T[K] in the result, and the readonly modifiers
    // switch the base, e.g. {readonly [K in keyof T]: T[K]} with T = string[] gives
    // ReadonlyArray<string>.
    JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
    if (genericArrayType != null) {
      JSType arrayBase = genericArrayType.getType();
      // Only the first type argument is read, as the element type of the array.
      JSType S = genericArrayType.getArguments().get(0);

      JSType X = getResultType();

      if (isReadonly() && isArrayKind(arrayBase, "Array")) {
        arrayBase = new JSPrimitiveReadonlyArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      } else if (isMinusReadonly() && isArrayKind(arrayBase, "ReadonlyArray")) {
        arrayBase = new JSPrimitiveArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      }

      return new JSGenericTypeImpl(getSource(),
                                   arrayBase,
                                   transformForIndexer(keyType, myParameterId, S, X, false)
      );
    }

    // Tuples map each element and keep the optional-element start; e.g. [string, number] with
    // result Promise<T[K]> gives [Promise<string>, Promise<number>].
    if (keyType instanceof JSTupleType) {
      List<JSType> types = ((JSTupleType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType X = getResultType();
      for (JSType type : types) {
        newTypes.add(transformForIndexer(keyType, myParameterId, type, X, false));
      }

      return JSTupleTypeImpl.createTupleType(getSource(),
                                             newTypes,
                                             keyType.isSourceStrict(),
                                             ((JSTupleType)keyType).getOptionalStart(),
                                             !isMinusReadonly() && (isReadonly() || ((JSTupleType)keyType).isReadonly()));
    }

    return this;
  }

  private static boolean isArrayKind(JSType type, final String arrayClass) {
    // Compares the named type's full qualified name with the given name, e.g. Array or
    // ReadonlyArray.
    return type instanceof JSNamedType && arrayClass.equals(((JSNamedType)type).getQualifiedName().getQualifiedName());
  }

  private static JSType transformForIndexer(JSType keyType,
                                            JSTypeGenericId parameterId,
                                            JSType type,
                                            JSType x,
                                            boolean preserveIndexer
  ) {
    // Rewrites each keyType[K] inside the result, K being this mapped parameter: with
    // preserveIndexer it becomes type[K] substituted, as for union members, otherwise just type,
    // as for array and tuple elements.
    return x.transformTypeHierarchy(element -> {
      if (element instanceof TypeScriptIndexedAccessJSTypeImpl) {
        JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)element).getOwner();
        JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)element).getParameterType();
        if (owner.isEquivalentTo(keyType, null, true) && isParameter(parameterId, parameterType)) {
          return preserveIndexer
                 ? new TypeScriptIndexedAccessJSTypeImpl(type, parameterType, element.getSource()).substitute()
                 : type;
        }
      }
      return element;
    });
  }

  private static @Nullable JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    JSGenericTypeImpl genericArrayType = null;
    // Matches array types, converted to their generic form, and generic types whose base prints as
    // Array or ReadonlyArray; anything else gives null.
    if (keyType instanceof JSArrayType) {
      genericArrayType = ((JSArrayType)keyType).asGenericType();
    } else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        String typeText = type.getTypeText(JSType.TypeTextFormat.SIMPLE);
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = (JSGenericTypeImpl)keyType;
        }
      }
    }
    return genericArrayType;
  }
}
