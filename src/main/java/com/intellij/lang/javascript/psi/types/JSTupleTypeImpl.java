/*
 * Models a JavaScript/TypeScript tuple as an ordered list of element types, where a trailing
 * spread element stands for any number of further elements of its component type. Instances are
 * built through createTupleType, which turns a lone spread into a plain or readonly array type.
 * Each tuple carries three extra fields (strictness, readonly flag and first optional index) that
 * are serialized after the base data, hashed and compared for equivalence. Index lookup, prefix
 * removal, length bounds and assignability all treat a trailing spread specially. Conversion to an
 * array of the elements' common type backs both the loose assignability fallback and the record
 * view.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTupleTypeImpl extends JSCompositeTypeBaseImpl implements JSTupleType {
  /**
   * When true, a tuple source is checked element by element in isDirectlyAssignableTypeImpl; when
   * false the base class decides.
   */
  private final boolean myStrict;
  private final boolean myReadonly;
  /**
   * Index of the first optional element, or -1 when there is none; getMinLength returns it
   * directly and excludePrefix shifts it.
   */
  private final int myFirstOptional;

  @NotNull
  public static JSType createTupleType(@NotNull JSTypeSource source,
                                       @NotNull Collection<? extends JSType> _types,
                                       boolean strict,
                                       int firstOptional,
                                       boolean isReadonly) {
    // Only a one-element list whose element is a spread collapses, so [...T] becomes T[] (or
    // readonly T[]), while [A, ...T] stays a tuple.
    if (_types.size() == 1) {
      final JSType singleType = _types.iterator().next();
      if (singleType instanceof JSSpreadType) {
        final JSType componentType = ((JSSpreadType)singleType).getComponentType();
        return isReadonly ? new JSReadonlyArrayTypeImpl(componentType, source) : new JSArrayTypeImpl(componentType, source);
      }
    }
    return new JSTupleTypeImpl(source, _types, strict, firstOptional, isReadonly);
  }

  /** @deprecated Use {@link #createTupleType(JSTypeSource, Collection, boolean, int, boolean)} **/
  @Deprecated
  public JSTupleTypeImpl(JSTypeSource source,
                         Collection<? extends JSType> _types,
                         boolean strict,
                         int firstOptional) {
    this(source, _types, strict, firstOptional, false);
  }

  public JSTupleTypeImpl(JSTypeSource source,
                         Collection<? extends JSType> _types,
                         boolean strict,
                         int firstOptional,
                         boolean isReadonly) {
    super(source, _types);
    myStrict = strict;
    myFirstOptional = firstOptional;
    myReadonly = isReadonly;
  }

  /**
   * Fields are read in the order serialize writes them (strict, readonly, firstOptional), after
   * the base data; changing one side alone breaks round-tripping.
   */
  protected JSTupleTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myStrict = JSTypeSerializer.readBoolean(inputStream);
    myReadonly = JSTypeSerializer.readBoolean(inputStream);
    myFirstOptional = JSTypeSerializer.readInt(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myStrict, outputStream);
    JSTypeSerializer.writeBoolean(myReadonly, outputStream);
    JSTypeSerializer.writeInt(myFirstOptional, outputStream);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    return ",";
  }

  @Override
  public int getOptionalStart() {
    return myFirstOptional;
  }

  /**
   * A set firstOptional wins even over a trailing spread: [A, B?] with firstOptional 1 gives 1,
   * while [A, B, ...C] with -1 gives 2.
   */
  public int getMinLength() {
    List<JSType> types = getTypes();
    final JSType lastItem = ContainerUtil.getLastItem(types);
    if (myFirstOptional != -1) {
      return myFirstOptional;
    }
    // A trailing spread may match zero elements, so it is not counted.
    return lastItem instanceof JSSpreadType? types.size() - 1 : types.size();
  }

  @Override
  public int getMaxLength() {
    List<JSType> types = getTypes();
    final JSType lastItem = ContainerUtil.getLastItem(types);
    // A trailing spread makes the length unbounded, reported as Integer.MAX_VALUE.
    return lastItem instanceof JSSpreadType? Integer.MAX_VALUE : types.size();
  }

  @Override
  public boolean isReadonly() {
    return myReadonly;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The readonly prefix is written only for TypeScript; otherwise the text is just the bracketed
    // elements.
    if (isTypeScript() && isReadonly()) {
      builder.append("readonly ");
    }
    builder.append("[");
    super.buildTypeTextImpl(format, builder);
    builder.append("]");
  }

  @Override
  protected boolean areTypesPresentablyEquivalent(JSType t, JSType type, TypeTextFormat format, ProcessingContext ctx) {
    // Always false, so no two elements are treated as presentably equivalent while the text is
    // built.
    return false;
  }

  @Override
  protected void buildNestedTypePresentation(@NotNull JSType t, @NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // In presentable text a null element prints as "*".
    if (format == TypeTextFormat.PRESENTABLE && t instanceof JSNullType) {
      builder.append("*");
      return;
    }
    super.buildNestedTypePresentation(t, format, builder);
  }

  @Override
  protected @NotNull String getTypeSeparatorForTypeText(@NotNull TypeTextFormat format) {
    return ", ";
  }

  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes,
                                       @NotNull JSTypeSource newSource,
                                       boolean sourceOnly) {
    // Going through createTupleType means a transform leaving a single spread yields an array
    // type; all three flags carry over unchanged.
    return createTupleType(newSource, transformedTypes, myStrict, myFirstOptional, myReadonly);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (myStrict && elementType instanceof JSTupleType) {
      // A readonly source cannot go to a mutable target, while a mutable source can go to a
      // readonly one.
      if (!myReadonly && ((JSTupleType)elementType).isReadonly()) return false;
      final List<JSType> elementTypes = ((JSTupleType)elementType).getTypes();
      final List<JSType> currentTypes = getTypes();

      // Positions present in both lists are compared pairwise, with spreads unwrapped to their
      // component type on either side.
      final int min = Math.min(elementTypes.size(), currentTypes.size());

      for (int i = 0; i < min; i++) {
        JSType nestedCurrent = currentTypes.get(i);
        if (nestedCurrent instanceof JSSpreadType) nestedCurrent = ((JSSpreadType)nestedCurrent).getComponentType();

        JSType nestedElement = elementTypes.get(i);
        if (nestedElement instanceof JSSpreadType) nestedElement = ((JSSpreadType)nestedElement).getComponentType();

        if (!nestedCurrent.isDirectlyAssignableType(nestedElement, processingContext)) return false;
      }

      if (currentTypes.size() == elementTypes.size()) {
        final JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
        final JSType lastOther = ContainerUtil.getLastItem(elementTypes);

        // With equal lengths, TypeScript rejects a source ending in a spread when the target ends
        // in a fixed element, e.g. [A, ...B] into [A, B].
        if (isTypeScript() && lastOther instanceof JSSpreadType && lastCurrent != null && !(lastCurrent instanceof JSSpreadType)) {
          return false;
        }
      }

      // Here the source is longer than the target.
      if (currentTypes.size() < elementTypes.size()) {
        final JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);

        if (lastCurrent instanceof JSSpreadType) {
          // The source has exactly one more element; if both end in a spread, e.g. target [A,
          // ...B] and source [A, C, ...D], the result is true at once.
          if (currentTypes.size() - elementTypes.size() + 1 == 0) { // both end with spread
            if (ContainerUtil.getLastItem(elementTypes) instanceof JSSpreadType) return true;
          }

          // In TypeScript each source element from min onward must be assignable to the target
          // spread's component; other dialects accept.
          return !isTypeScript() || checkWithSpreads(processingContext, elementTypes, min, ((JSSpreadType)lastCurrent).getComponentType(), false);
        }
        else {
          // A target without a trailing spread cannot take a longer source in TypeScript; other
          // dialects accept it.
          return !isTypeScript();
        }
      }
      else if (elementTypes.size() < currentTypes.size()) {
        // Here the target is longer than the source.
        final JSType lastItem = ContainerUtil.getLastItem(elementTypes);
        if (lastItem instanceof JSSpreadType) {
          final JSType lastCurrent = ContainerUtil.getLastItem(currentTypes);
          if (isTypeScript()) {
            if (lastCurrent instanceof JSSpreadType) return false;
          }
          final JSType componentType = ((JSSpreadType)lastItem).getComponentType();
          // Each remaining target element must accept the component of the source's trailing
          // spread.
          return checkWithSpreads(processingContext, currentTypes, min, componentType, true);
        }
        else {
          // Accepted when every missing position lies at or after firstOptional, e.g. target [A,
          // B?] with firstOptional 1 and source [A] gives min 1 >= 1, or when the target is one
          // longer and ends in a spread, e.g. target [A, ...B] and source [A].
          return (myFirstOptional != -1 && min >= myFirstOptional) ||
                 (elementTypes.size() - currentTypes.size() + 1 == 0 && ContainerUtil.getLastItem(currentTypes) instanceof JSSpreadType);
        }
      }
      return true;
    }
    // Non-strict tuples and non-tuple sources use the base check.
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Compares entries from min to the end of the list against componentType, unwrapping spreads;
   * forward true makes each entry the target and the component the source, false reverses this.
   */
  private static boolean checkWithSpreads(@NotNull ProcessingContext processingContext,
                                          @NotNull List<JSType> currentTypes,
                                          int min,
                                          @NotNull JSType componentType,
                                          boolean forward) {
    for (int i = min; i < currentTypes.size(); i++) {
      JSType type = currentTypes.get(i);
      if (type instanceof JSSpreadType) type = ((JSSpreadType)type).getComponentType();
      if (!(forward ? type : componentType).isDirectlyAssignableType(forward ? componentType : type, processingContext)) return false;
    }
    return true;
  }

  @Override
  public @Nullable JSType getTypeByIndex(int index) {
    // For [A, ...B], index 0 gives A, and index 1 or 5 gives B; for [A, C], index 5 gives null.
    if (index < 0) return null;

    List<JSType> types = getTypes();

    final int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      final JSType type = types.get(index);
      if (index == lastIndex && type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
      return type;
    }
    else if (lastIndex >= 0) {
      final JSType type = types.get(lastIndex);
      if (type instanceof JSSpreadType) {
        return ((JSSpreadType)type).getComponentType();
      }
    }
    return null;
  }

  @Override
  public boolean hasTypeByIndex(int index) {
    // Mirrors getTypeByIndex: true within the list, or at any larger index when the last element
    // is a spread.
    if (index < 0) return false;

    List<JSType> types = getTypes();

    final int lastIndex = types.size() - 1;
    if (index <= lastIndex) {
      return true;
    }
    else if (lastIndex >= 0) {
      final JSType type = types.get(lastIndex);
      if (type instanceof JSSpreadType) {
        return true;
      }
    }
    return false;
  }

  @Override
  public @Nullable JSType excludePrefix(int length) {
    // A non-positive length returns this tuple unchanged.
    if (length <= 0) {
      return this;
    }

    List<JSType> types = getTypes();
    final int lastIndex = types.size() - 1;
    // Removing every position keeps only a trailing spread, which createTupleType turns into an
    // array, so [A, ...B] with length 5 gives B[]; without a spread the result is null.
    if (length > lastIndex) {
      if (lastIndex >= 0) {
        final JSType lastType = types.get(lastIndex);
        if (lastType instanceof JSSpreadType) {
          return createTupleType(getSource(), ContainerUtil.createMaybeSingletonList(lastType), myStrict, -1, myReadonly);
        }
      }
      return null;
    }

    // The optional index shifts left by length, clamped at 0, and becomes -1 when it lies past the
    // remaining list; [A, B, C?] with firstOptional 2 and length 1 gives [B, C?] with
    // firstOptional 1.
    final List<JSType> newTypes = types.subList(length, types.size());
    return createTupleType(
      getSource(), newTypes, myStrict,
      myFirstOptional != -1 && myFirstOptional - length < newTypes.size()
      ? Math.max(myFirstOptional - length, 0)
      : -1,
      myReadonly);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @NotNull ProcessingContext processingContext) {
    // If the base result is not strict, the tuple's array form is checked instead and its answer
    // is reported as strict.
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (assignableResult.isStrict()) {
      return assignableResult;
    }

    return JSTypeCastUtil.toStrictAssignable(toArrayType(true).isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public final @NotNull JSType toArrayType(boolean allowResolve) {
    return toArrayImpl(allowResolve);
  }

  private @NotNull JSType toArrayImpl(boolean allowResolve) {
    final JSTypeSource source = getSource();

    List<JSType> types = getTypes();
    // Spreads contribute their component, so [A, ...B] yields the common type of A and B.
    Collection<JSTypeUtils.TypeProvider> providers = ContainerUtil.map(types, type ->
      () -> type instanceof JSSpreadType
            ? ((JSSpreadType)type).getComponentType()
            : type
    );
    JSType commonType = JSTypeUtils.getCommonType(providers, source.getSourceElement(), allowResolve);

    // A null common type is widened to any before it is wrapped in a plain or readonly array.
    if (commonType instanceof JSNullType) commonType = JSAnyType.get(source.getSourceElement(), false);
    return myReadonly ? new JSReadonlyArrayTypeImpl(commonType, source) : new JSArrayTypeImpl(commonType, source);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // The record view is the array's members plus one property per element named "0", "1" and so
    // on, with spread elements added as they stand; useCacheForRecordType returns true for it.
    final JSRecordType parent = toArrayImpl(true).asRecordType();

    List<JSRecordType.TypeMember> members = new ArrayList<>(parent.getTypeMembers());

    List<JSType> types = getTypes();
    for (int i = 0; i < types.size(); i++) {
      members.add(new JSRecordTypeImpl.PropertySignatureImpl(String.valueOf(i), types.get(i), false, false));
    }

    return new JSRecordTypeImpl(parent.getSource(), members);
  }

  public JSQualifiedName getQualifiedName() {
    // Every tuple reports the qualified name Array.
    return JSQualifiedNameImpl.create("Array", null);
  }

  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hash and equivalence both include the three tuple fields, so tuples differing only in
    // readonly, strictness or optional start are distinct.
    return Objects.hash(super.resolvedHashCodeImpl(), myStrict, myFirstOptional, myReadonly);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve) &&
           myReadonly == ((JSTupleTypeImpl)type).myReadonly &&
           myStrict == ((JSTupleTypeImpl)type).myStrict &&
           myFirstOptional == ((JSTupleTypeImpl)type).myFirstOptional;
  }

  @Override
  public @NotNull String getDefaultValue() {
    // Builds an array literal from each element's default value joined by commas; an empty tuple
    // gives "[]".
    final StringBuilder type = new StringBuilder();
    type.append("[");

    List<JSType> types = getTypes();
    final int size = types.size();
    int i = 0;
    for (JSType jsType : types) {
      type.append(JSTypeUtils.defaultValueOfType(jsType));
      // No comma follows the last element.
      if (i < size - 1) {
        type.append(",");
      }
      ++i;
    }

    type.append("]");
    return type.toString();
  }
}
