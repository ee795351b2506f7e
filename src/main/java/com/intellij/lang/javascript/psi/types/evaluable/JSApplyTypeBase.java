/*
 * Shared base for evaluable types that wrap exactly one base type. Subclasses supply create, which
 * both copyWithNewSource and copyTypeHierarchy use, so copies keep their concrete class.
 * Serialization writes the base type after the superclass data, and the stream constructor reads
 * it back. Equivalence and hashing depend only on the class and the base type.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Base for evaluable types that wrap a single base type.
 */
abstract class JSApplyTypeBase extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSType.CompositeStructure {

  /**
   * Protected, so subclasses such as the typeof type can use it directly.
   */
  @NotNull protected final JSType myType;

  public JSApplyTypeBase(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(source);
    myType = baseType;
  }

  protected JSApplyTypeBase(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads only the base type, matching what serialize writes after the superclass data.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  /**
   * Must return an instance of the subclass's own class, since the hash includes getClass and
   * equivalence casts the other type.
   */
  @NotNull
  protected abstract JSApplyTypeBase create(@NotNull JSType baseType, @NotNull JSTypeSource source);

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return create(myType, source);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newBaseType = childTransform.fun(myType);
    // Compared by reference: the same object back from the transform returns this, and any other
    // object produces a copy with the current source.
    return newBaseType == myType ? this : create(newBaseType, getSource());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash, like equivalence, depends only on the class and the base type.
    return Objects.hash(this.getClass(), myType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                final ProcessingContext context,
                                                final boolean allowResolve) {
    // The cast assumes the other type has this same class.
    return myType.isEquivalentTo(((JSApplyTypeBase)type).myType, context, allowResolve);
  }
}
