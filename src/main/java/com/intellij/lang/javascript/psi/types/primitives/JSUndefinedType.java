/*
 * Models the undefined type, which keeps no state beyond its source: every instance hashes alike
 * and counts as equivalent, it prints as "undefined", has no members, and accepts undefined, void
 * and, for a non-strict source, null.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type of the undefined value; like null it carries no state beyond its source.
 */
public final class JSUndefinedType extends JSSimpleTypeBaseImpl implements JSUtilType {
  public JSUndefinedType(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("undefined");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashing on the class alone gives every instance the same hash, matching the equivalence
    // below that ignores the source.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Only undefined and void values fit; a non-strict source also takes null.
    if (elementType instanceof JSUndefinedType || elementType instanceof JSVoidType) return true;
    if (elementType instanceof JSNullType) return !isSourceStrict();
    // Anything else falls to the base class rules.
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Two undefined types are equivalent whatever their sources.
    return true;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A copy carries nothing but the new source, as there is no other state.
    return new JSUndefinedType(source);
  }

  @Override
  public @NotNull String getDefaultValue() {
    return "undefined";
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // Undefined has no properties, so its record view is empty.
    return emptyRecordType();
  }
}
