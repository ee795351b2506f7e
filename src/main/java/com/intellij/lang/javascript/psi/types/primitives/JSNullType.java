/*
 * Models the JavaScript null type: it prints as null, has null as its default value and has no
 * members as a record. Whether another type may be assigned to it depends on a JSDoc nullable
 * decoration on that type, then on whether the source is TypeScript and strict, and otherwise on
 * the base class rule.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSimpleTypeBaseImpl implements JSUtilType {
  public JSNullType(final JSTypeSource source) {
    super(source);
  }

  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder builder) {
    builder.append("null");
  }

  @Override
  protected int resolvedHashCodeImpl() { return this.getClass().hashCode();}

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull  final JSType elementType, @NotNull final ProcessingContext processingContext) {
    if (elementType instanceof JSDecoratedTypeImpl) {
      final JSDecoratedTypeImpl decoratedType = (JSDecoratedTypeImpl)elementType;

      // A type decorated as JSDoc nullable is accepted before any language checks run.
      if (decoratedType.getDecorations().contains(JSDecoratedType.TypeDecoration.JSDOC_NULLABLE)) return true;
    }

    if (isTypeScript()) {
      // In TypeScript the answer is the inverse of source strictness, so a strict source rejects
      // here and never reaches the base rule.
      return !isSourceStrict();
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Null carries no extra state, so any two instances of this class are equivalent.
    return true;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(final @NotNull JSTypeSource source) {
    return new JSNullType(source);
  }

  @Override
  public @NotNull String getDefaultValue() {
    return "null";
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // Null has no properties, so its record form is always the shared empty record.
    return emptyRecordType();
  }
}
