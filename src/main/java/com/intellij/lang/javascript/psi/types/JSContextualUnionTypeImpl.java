/*
 * Builds a union type that reuses the intersection-type machinery but prints its members joined by
 * "|". getContextualUnionType first tries to merge function types into one record of call
 * signatures. If that does not apply, it optimizes the member list and returns either the single
 * survivor or a new instance wrapping the rest. Sub-unions produced by the inherited logic go back
 * through the same factory.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variant of an intersection type for union types represented as contextual types.
 */
public final class JSContextualUnionTypeImpl extends JSIntersectionTypeImpl {

  public static final String SEPARATOR = "|";

  public JSContextualUnionTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    super(source, _types);
  }

  @NotNull
  public static JSType getContextualUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // Merging into call signatures takes priority, so a set made only of function types never
    // becomes an actual union instance.
    JSType result = getContextualForCallSignatures(types, source);
    if (result != null) return result;
    Collection<? extends JSType> results = optimizeIntersectionTypes(types, source, true, false);
    // A list that optimizes down to one type is returned as that type itself, with no wrapper
    // around it.
    return results.size() == 1 ? results.iterator().next() : new JSContextualUnionTypeImpl(source, results);
  }

  @Nullable
  public static JSType getContextualForCallSignatures(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // At least two members are required, so a lone function type goes on to optimization; one
    // non-function member anywhere also sends the whole set to optimization.
    if (types.size() > 1 && types.stream().allMatch(el -> el instanceof JSFunctionTypeImpl)) {
      List<JSRecordTypeImpl.CallSignatureImpl> collect = StreamEx.of(types)
        .select(JSFunctionTypeImpl.class)
        .map(el -> new JSRecordTypeImpl.CallSignatureImpl(el.getNewType() != null, el))
        .toList();
      return new JSRecordTypeImpl(source, collect);
    }

    return null;
  }

  @Override
  @NotNull
  protected JSType createType(@NotNull List<JSType> transformedTypes,
                              @NotNull JSTypeSource newSource,
                              boolean sourceOnly) {
    return new JSContextualUnionTypeImpl(newSource, transformedTypes);
  }

  @Override
  @NotNull
  protected JSType getSubIntersectionType(@NotNull Collection<JSType> types) {
    // Routing through the factory lets a sub-union collapse to one type or turn into a
    // call-signature record, just like a top-level one.
    return getContextualUnionType(types, getSource());
  }

  @Override
  @NotNull
  protected String getTypeSeparator() {
    return SEPARATOR;
  }
}
