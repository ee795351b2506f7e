/*
 * Models a spread type written as "..." plus an inner type, keeping that inner type as its only
 * state and handing serialization, visiting, copying, equivalence, hashing and type text on to it.
 * getComponentType derives the element type from the inner type's indexable component and falls
 * back to any, and assignability is checked against that component.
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

public final class JSSpreadTypeImpl extends JSSimpleTypeBaseImpl implements JSSpreadType, JSType.CompositeStructure {
  @NotNull private final JSType myInnerType;

  public JSSpreadTypeImpl(@NotNull final JSTypeSource source,
                          @NotNull final JSType innerType) {
    super(source);
    myInnerType = innerType;
  }

  /**
   * Reads the inner type from the stream; serialize writes only the inner type, so reading and
   * writing stay symmetric.
   */
  public JSSpreadTypeImpl(@NotNull final JSTypeSource typeSource,
                          @NotNull final CharacterIterator inputStream) {
    super(typeSource);
    myInnerType = JSTypeSerializer.TYPE_SERIALIZER.read(typeSource, inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    JSTypeSerializer.TYPE_SERIALIZER.write(myInnerType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull final JSRecursiveTypeVisitor visitor) {
    myInnerType.accept(visitor);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    // When the transform returns the very same inner object, this instance is reused; otherwise
    // the copy keeps the current source.
    final var innerType = childTransform.fun(myInnerType);
    return
      innerType == myInnerType
      ? this
      : new JSSpreadTypeImpl(getSource(), innerType)
      ;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSSpreadTypeImpl(source, myInnerType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Assignability is judged on the component type that the spread stands for, not on the spread
    // wrapper itself.
    final var replace = getComponentType();
    if (replace != this) {
      return replace.isDirectlyAssignableType(elementType, processingContext);
    } else {
      return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    }
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                @Nullable final ProcessingContext context,
                                                final boolean allowResolve) {
    // Equivalence compares only the inner types, so two spreads with different sources can still
    // be equivalent.
    return myInnerType.isEquivalentTo(((JSSpreadTypeImpl)type).myInnerType, context, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash mixes in the class so that a spread does not hash like its bare inner type, while
    // staying consistent with equivalence on the inner type.
    return Objects.hash(getClass(), myInnerType.resolvedHashCode());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format,
                                   @NotNull final JSTypeTextBuilder builder) {
    // The text is "..." followed by the inner type's text in the same format.
    builder.append("...");
    myInnerType.buildTypeText(format, builder);
  }

  @NotNull
  @Override
  public JSType getComponentType() {
    // When the inner type has no indexable component, the result is the any type carrying this
    // spread's source, so the method never returns null.
    return Objects.requireNonNullElseGet(
      JSTypeUtils.getIndexableComponentType(myInnerType),
      () -> JSAnyType.get(getSource())
    );
  }

  @NotNull
  @Override
  public JSType getInnerType() {
    return myInnerType;
  }
}
