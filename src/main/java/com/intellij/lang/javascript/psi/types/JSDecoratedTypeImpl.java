/*
 * Wraps one type together with a set of decorations, of which the JSDoc nullable "?" and not-null
 * "!" markers are the ones this class reads, writes and prints. The main constructor unwraps a
 * decorated input and merges its decorations into the new set, so decorating twice yields one
 * wrapper. Serialization writes the inner type followed by a string of marker characters, and the
 * reading constructor consumes them in that same order. Assignability lets "!" reject null and
 * lets "?" accept it. Transformations rebuild the wrapper only when the inner type changes, and
 * they carry the decorations over unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSDecoratedTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSDecoratedType {

  @NotNull private final JSType myType;
  @NotNull private final Set<TypeDecoration> myDecorations;

  public JSDecoratedTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull Set<TypeDecoration> decorations) {
    super(source);
    JSType finalOwner = type;
    Set<TypeDecoration> finalDecorators = decorations;
    // For example, adding {JSDOC_NOTNULL} to a wrapper that already holds {JSDOC_NULLABLE} gives
    // one wrapper over the inner type with both markers.
    if (type instanceof JSDecoratedType) {
      finalOwner = ((JSDecoratedType)type).getOriginalType();
      Set<TypeDecoration> merged = EnumSet.copyOf(((JSDecoratedType)type).getDecorations());
      merged.addAll(decorations);
      finalDecorators = merged;
    }
    myType = finalOwner;
    myDecorations = Collections.unmodifiableSet(finalDecorators);
  }

  protected JSDecoratedTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);

    // Only the "?" and "!" characters are recognized, which matches the string that serialize
    // writes.
    String s = JSTypeSerializer.readString(inputStream);
    EnumSet<TypeDecoration> decorations = EnumSet.noneOf(TypeDecoration.class);
    if (s.contains("?")) decorations.add(TypeDecoration.JSDOC_NULLABLE);
    if (s.contains("!")) decorations.add(TypeDecoration.JSDOC_NOTNULL);
    myDecorations = decorations;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // The order here (base data, inner type, marker string) must match the reading constructor.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);

    String s = "";
    if (myDecorations.contains(TypeDecoration.JSDOC_NULLABLE)) s += "?";
    if (myDecorations.contains(TypeDecoration.JSDOC_NOTNULL)) s += "!";
    JSTypeSerializer.writeString(s, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Type text in CODE format for non-JavaScript drops the markers entirely and emits only the
    // inner type.
    if (format == TypeTextFormat.CODE && !isJavaScript()) {
      builder.append(myType.getTypeText(format));
      return;
    }

    if (myDecorations.contains(TypeDecoration.JSDOC_NOTNULL)) {
      builder.append("!");
    }
    if (myDecorations.contains(TypeDecoration.JSDOC_NULLABLE)) {
      builder.append("?");
    }
    // Parentheses are added only when a marker was printed and JSTypeUtils reports that the inner
    // type needs wrapping, giving output such as "!(inner)".
    final boolean wrapInBrackets = (myDecorations.contains(TypeDecoration.JSDOC_NOTNULL) || myDecorations
        .contains(TypeDecoration.JSDOC_NULLABLE))
        && JSTypeUtils.isNeedWrapTypeForSerialization(myType);
    if (wrapInBrackets) {
      builder.append("(");
    }
    myType.buildTypeText(format, builder);
    if (wrapInBrackets) {
      builder.append(")");
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash combines the class, the resolved inner hash and the decoration set, mirroring the
    // two parts that isEquivalentToWithSameClass compares.
    return Objects.hash(getClass(), myType.resolvedHashCode(), myDecorations.hashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Because of the else-if, a type carrying both markers follows the "!" rules and never gets
    // the null shortcut below.
    if (myDecorations.contains(TypeDecoration.JSDOC_NOTNULL)) {
      // A type marked with "!" does not accept null or nullable-marked types.
      if (elementType instanceof JSNullType ||
          elementType instanceof JSDecoratedTypeImpl && (((JSDecoratedTypeImpl)elementType).myDecorations.contains(TypeDecoration.JSDOC_NULLABLE))) {
        return false;
      }
    }
    else if (myDecorations.contains(TypeDecoration.JSDOC_NULLABLE)) {
      // A "?" type accepts a null type right away, before the general check runs.
      if (elementType instanceof JSNullType) return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  // falls back to the strict assignability of the original type
  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    // A strict result from the base check is returned as is; otherwise the inner type's own answer
    // is converted to a strict result.
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (assignableResult.isStrict()) return assignableResult;
    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // The cast relies on the caller passing a type of this same class. Equivalence needs exactly
    // equal decoration sets plus inner types that are equivalent.
    JSDecoratedTypeImpl decoratedType = (JSDecoratedTypeImpl)type;

    return myDecorations.equals(decoratedType.getDecorations()) && myType.isEquivalentTo(decoratedType.getType(), processingContext, allowResolve);
  }

  @Override
  @NotNull
  public Set<TypeDecoration> getDecorations() {
    return myDecorations;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSDecoratedType(this);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldType = getType();

    // The identity comparison lets an unchanged hierarchy return this same instance instead of
    // allocating a new one.
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    if (oldType == newType) return this;

    return new JSDecoratedTypeImpl(getSource(), newType, getDecorations());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSDecoratedTypeImpl(source, getType(), getDecorations());
  }

  @Override
  @NotNull
  public JSType getOriginalType() {
    return myType;
  }

  @NotNull
  public JSType distributeType() {
    if (myType instanceof JSDistributedType) {
      JSType distributeType = ((JSDistributedType)myType).distributeType();
      return distributeType == this ? this : new JSDecoratedTypeImpl(getSource(), distributeType, getDecorations());
    }

    return this;
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    JSType original = getOriginalType();
    JSType expanded = original.substitute(context);

    // A null result from substitution propagates as null; a new wrapper is built only when
    // substitution returned a different object.
    if (expanded == null) return null;
    if (expanded != original) {
      return new JSDecoratedTypeImpl(getSource(), expanded, myDecorations);
    }

    return this;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // The record view comes from the inner type alone, so decorations have no effect on the
    // members.
    return getOriginalType().asRecordType();
  }

  /**
   * Membership is checked against the stored set, which after the main constructor includes any
   * decorations merged from a nested wrapper.
   */
  public boolean hasDecorator(@NotNull TypeDecoration decoration) {
    return myDecorations.contains(decoration);
  }
}
