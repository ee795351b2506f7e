/*
 * Models the type of the elements you get by iterating another type. It stores only that iterable
 * type and works out the element type on demand through JSTypeUtils.getIterableComponentType. If
 * nothing can be worked out, substituteCompletely returns this object, and the other methods test
 * for that by identity. Type text, assignability and substitution use the computed element type
 * when there is one; otherwise they fall back to "any", the base assignability check, or this
 * object. The serialized form is the base data followed by the iterable type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIterableComponentTypeImpl extends JSTypeBaseImpl implements JSEvaluableType, JSTypeWithIncompleteSubstitution {
  @NotNull
  private final JSType myIterableType;

  public JSIterableComponentTypeImpl(@NotNull final JSType type, @NotNull JSTypeSource source) {
    super(source);
    myIterableType = type;
  }

  /**
   * Reads in the same order serialize writes: super consumes the base data first, then the
   * iterable type follows.
   */
  protected JSIterableComponentTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myIterableType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myIterableType, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (format == TypeTextFormat.SIMPLE) {
      // SIMPLE keeps the unevaluated form: getPrefix(), then the iterable type's own text in
      // parentheses. Subclasses change only the prefix.
      builder.append(getPrefix() + "(" + myIterableType.getTypeText(format) + ")");
    }
    else {
      // Other formats print the computed element type, or "any" when substituteCompletely could
      // not derive one and returned this.
      final JSType substitute = substituteCompletely();
      if (this != substitute) {
        substitute.buildTypeText(format, builder);
      }
      else {
        builder.append("any");
      }
    }
  }

  @NotNull
  protected String getPrefix() {
    return "#compof";
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myIterableType.accept(visitor);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @NotNull final ProcessingContext processingContext) {
    // Two element types are compared through their iterable types, without computing either
    // element type.
    if (elementType instanceof JSIterableComponentTypeImpl) {
      return getIterableType().isDirectlyAssignableType(((JSIterableComponentTypeImpl)elementType).getIterableType(),
                                                        processingContext);
    }

    // Otherwise the computed element type decides; the base check runs only when none can be
    // derived.
    final JSType substitute = substituteCompletely();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The concrete class is part of the hash, so subclasses that wrap the same iterable type hash
    // differently.
    return Objects.hash(this.getClass(), myIterableType.resolvedHashCode());
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext processingContext,
                                             boolean allowResolve
  ) {
    // Only the iterable types are compared; the cast assumes the argument has this same class.
    return ((JSIterableComponentTypeImpl)type).myIterableType.isEquivalentTo(myIterableType, processingContext, allowResolve);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return copyTypeWith(myIterableType, source);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldType = myIterableType;
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    // The identity check keeps this instance when the transform leaves the child unchanged, so no
    // new object is created.
    return oldType == newType ? this : copyTypeWith(newType, getSource());
  }

  @NotNull
  protected JSIterableComponentTypeImpl copyTypeWith(@NotNull JSType newType, @NotNull JSTypeSource source) {
    return new JSIterableComponentTypeImpl(newType, source);
  }

  @NotNull
  public JSType getIterableType() {
    return myIterableType;
  }

  @Override
  @NotNull
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Substitution is put off by returning this while the iterable type still holds a foreign
    // generic parameter; otherwise the element type is computed now.
    return JSTypeUtils.hasForeignGenericParameter(myIterableType) ? this : substituteCompletely();
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    final JSType type = JSTypeUtils.getIterableComponentType(myIterableType);
    return type != null ? type : this;
  }
}
