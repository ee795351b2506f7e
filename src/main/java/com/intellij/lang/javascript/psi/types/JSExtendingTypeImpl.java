/*
 * Pairs a type with a parent type, and most behaviour comes from the first of the two. Type text
 * and direct assignability use only the first type. Hashing, equivalence, visiting and hierarchy
 * transforms cover both. Serialization writes the type and then the parent, and the stream
 * constructor reads them in that same order, so the two must change together.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtendingTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  @NotNull
  private final JSType myType;
  @NotNull
  private final JSType myParentType;

  public JSExtendingTypeImpl(@NotNull final JSType type, @NotNull final JSType parentType, @NotNull final JSTypeSource source) {
    super(source);
    myType = type;
    myParentType = parentType;
  }

  protected JSExtendingTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // The read order (type, then parent) must match the write order in serialize.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myParentType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myParentType, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Only the first type is printed, and the parent type adds nothing to the text.
    myType.buildTypeText(format, builder);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myType.resolvedHashCode(), myParentType.resolvedHashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Assignability ignores the parent type entirely.
    return myType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    JSExtendingTypeImpl other = (JSExtendingTypeImpl)type;
    // Both components must be equivalent, each compared with the same context and resolve flag.
    return myType.isEquivalentTo(other.myType, processingContext, allowResolve) &&
           myParentType.isEquivalentTo(other.myParentType, processingContext, allowResolve);
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  public JSType getParentType() {
    return myParentType;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType childType = JSTypeUtils.transformTypeHierarchySafe(getType(), childTransform);
    final JSType parentType = JSTypeUtils.transformTypeHierarchySafe(getParentType(), childTransform);
    // The check is by reference: if the transform returns both components unchanged, this same
    // instance is returned, so callers can see that nothing changed by comparing identity.
    if (childType != getType() || parentType != getParentType()) {
      return new JSExtendingTypeImpl(childType, parentType, getSource());
    }
    else {
      return this;
    }
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Always builds a new instance, even when the source is the same.
    return new JSExtendingTypeImpl(getType(), getParentType(), source);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visits the type before the parent type.
    myType.accept(visitor);
    myParentType.accept(visitor);
  }
}
