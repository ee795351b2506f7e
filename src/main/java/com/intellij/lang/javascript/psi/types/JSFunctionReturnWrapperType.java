/*
 * Models a function-return type that wraps an optional inner type and only takes a concrete form
 * once substituted. Subclasses supply the prefix, `createInstance` and `doSubstitute`. The base
 * keeps the inner type through serialization, copying, equivalence, hashing and visiting. Text
 * output shows prefix(inner) in SIMPLE format and the substituted type in any other format.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSFunctionReturnWrapperType extends JSTypeBaseImpl implements JSEvaluableOnlyType, JSCodeBasedType, JSType.CompositeStructure {
  @Nullable
  protected final JSType myInnerType;

  public JSFunctionReturnWrapperType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the inner type at the same point where `serialize` writes it, so the two must stay in
    // step; subclass constructors read their own fields after this.
    myInnerType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
  }

  public JSFunctionReturnWrapperType(@NotNull JSTypeSource typeSource, @Nullable JSType innerType) {
    super(typeSource);
    myInnerType = innerType;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myInnerType, outputStream);
  }

  protected abstract JSType createInstance(@NotNull JSTypeSource source, @Nullable JSType innerType);

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType transformedInner = myInnerType == null ? null : childTransform.fun(myInnerType);
    // Returns this when the transform hands back the identical inner type, or when the inner type
    // is null, so unchanged trees keep their instances; otherwise the subclass rebuilds itself
    // around the new inner type.
    return transformedInner == myInnerType ? this : createInstance(getSource(), transformedInner);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    final JSTypeSource mySource = getSource();
    return mySource == source ? this : createInstance(source, myInnerType);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Compares only the inner types, so a subclass holding more state has to add its own checks on
    // top of this.
    return areEquivalent(myInnerType, ((JSFunctionReturnWrapperType)type).myInnerType, context, allowResolve);
  }

  protected static boolean areEquivalent(@Nullable JSType type,
                                         @Nullable JSType oType,
                                         @Nullable ProcessingContext context,
                                         boolean allowResolve) {
    // Two missing inner types match, and a missing one on this side never matches a present one;
    // if only `oType` is null, the outcome is left to `isEquivalentTo`.
    if (type == null && oType == null) return true;
    if (type == null) return false;

    return type.isEquivalentTo(oType, context, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixes in the class, so different subclasses wrapping equal inner types hash from different
    // inputs; a null inner type contributes 0.
    return Objects.hash(getClass(), myInnerType == null ? 0 : myInnerType.resolvedHashCode());
  }

  protected abstract String getPrefix();

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format,
                                   @NotNull JSTypeTextBuilder builder) {
    if (format == TypeTextFormat.SIMPLE) {
      // For a prefix of "iret" and no inner type, this appends "iret()".
      builder.append(getPrefix() + "(" + (myInnerType == null ? "" : myInnerType.getTypeText(format)) + ")");
    }
    else {
      JSType evaluatedType = substitute();
      // Substitution returning this same object means nothing concrete came out, so "any" is
      // printed, which also avoids printing this type through itself again.
      if (evaluatedType != this) {
        evaluatedType.buildTypeText(format, builder);
      }
      else {
        builder.append("any");
      }
    }
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    if (myInnerType != null) {
      myInnerType.accept(visitor);
    }
  }

  @Override
  @Nullable
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    return doSubstitute(myInnerType, getSource(), context);
  }

  protected abstract JSType doSubstitute(@Nullable JSType innerType, @NotNull JSTypeSource source, JSTypeSubstitutionContext context);
}
