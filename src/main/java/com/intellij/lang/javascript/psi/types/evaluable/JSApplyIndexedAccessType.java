/*
 * Models an indexed-access type built from a required qualifier type and an optional argument
 * type. Both children are written and read in a fixed order, qualifier first and then the nullable
 * argument, so the stream constructor must mirror serialize. Visiting, hashing, equivalence and
 * hierarchy copying each handle an absent argument as its own case. A null argument is never
 * skipped in comparison, so a type with an argument never matches one without.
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
import org.jetbrains.annotations.Nullable;

/**
 * Represents type of expression like {@code T[U]}.
 */
public class JSApplyIndexedAccessType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSType.CompositeStructure {

  @NotNull private final JSType myQualifierType;
  /**
   * May be null; each member checks for null before using it.
   */
  @Nullable private final JSType myArgumentType;

  public JSApplyIndexedAccessType(@NotNull JSType qualifierType, @Nullable JSType argumentType, @NotNull JSTypeSource source) {
    super(source);
    myQualifierType = qualifierType;
    myArgumentType = argumentType;
  }

  /**
   * Reads the qualifier with the non-null serializer and then the argument with the nullable one,
   * the same order serialize writes them; changing either side alone breaks the round trip.
   */
  public JSApplyIndexedAccessType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myQualifierType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myArgumentType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // The qualifier must be written before the argument, because the stream constructor reads them
    // in that order.
    JSTypeSerializer.TYPE_SERIALIZER.write(myQualifierType, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myArgumentType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myQualifierType.accept(visitor);
    // The qualifier is always visited, but the argument only when present.
    if (myArgumentType != null) {
      myArgumentType.accept(visitor);
    }
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps both children and changes only the source.
    return new JSApplyIndexedAccessType(myQualifierType, myArgumentType, source);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // An absent argument contributes a null element, so the hash still differs from that of an
    // instance whose argument is present.
    return Objects.hash(this.getClass(),
                        myQualifierType.resolvedHashCode(),
                        myArgumentType != null ? myArgumentType.resolvedHashCode() : null);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                @Nullable final ProcessingContext context,
                                                final boolean allowResolve) {
    // The cast assumes the other type has this same class. Two absent arguments count as
    // equivalent, while an absent argument and a present one do not.
    return myQualifierType.isEquivalentTo(((JSApplyIndexedAccessType)type).myQualifierType, context, allowResolve) &&
           (myArgumentType == null
             ? ((JSApplyIndexedAccessType)type).myArgumentType == null
             : myArgumentType.isEquivalentTo(((JSApplyIndexedAccessType)type).myArgumentType, context, allowResolve));
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newQualifierType = childTransform.fun(myQualifierType);
    JSType newArgumentType = myArgumentType != null ? childTransform.fun(myArgumentType) : null;
    // Children are compared by reference, so a transform returning the same objects yields this,
    // while one returning equal but new objects forces a new instance.
    return newQualifierType != myQualifierType || myArgumentType != newArgumentType
           ? new JSApplyIndexedAccessType(newQualifierType, newArgumentType, getSource())
           : this;
  }

  @NotNull
  public JSType getQualifierType() {
    return myQualifierType;
  }

  @Nullable
  public JSType getArgumentType() {
    return myArgumentType;
  }
}
