/*
 * Supplies the default behaviour of a call-signature member of a record type, built from the
 * signature's function type and its hasNew flag. Copying runs the transform over the function type
 * and keeps this object when the same instance comes back. Text output, visiting, equivalence and
 * hashing all go through the function type, with the hasNew flag added wherever it matters.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CallSignatureCommonImpl extends JSRecordType.CallSignature {
  @Override
  @NotNull
  default JSRecordType.CallSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSFunctionType oldType = getFunctionType();
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    // The check is by reference, so an unchanged function type gives back this same signature and
    // callers can spot "nothing changed" with ==.
    if (oldType == newType) return this;
    // a call signature always needs a function type, so wrap anything else
    if (!(newType instanceof JSFunctionType)) newType = new JSFunctionTypeImpl(newType.getSource(), Collections.emptyList(), null);
    return new JSRecordTypeImpl.CallSignatureImpl(hasNew(), (JSFunctionType)newType);
  }

  @Override
  default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder,
                                                @NotNull String typeSeparator, char quote) {
    if (hasNew()) {
      // The construct form is marked by writing "new" in front of the function text; a plain call
      // signature writes only the function text.
      builder.append("new");
    }

    ((JSFunctionTypeImpl)getFunctionType()).buildTypeTextImpl(format, builder, false);
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    getFunctionType().accept(visitor);
  }

  @Override
  default boolean isEquivalentTo(@Nullable JSRecordType.TypeMember otherRaw, @Nullable ProcessingContext context, boolean allowResolve) {
    if (otherRaw == this) return true;
    if (!(otherRaw instanceof JSRecordType.CallSignature)) return false;

    JSRecordType.CallSignature other = (JSRecordType.CallSignature)otherRaw;
    // A construct signature and a plain call signature with equivalent function types are not
    // equivalent, because the hasNew flags must match.
    return other.hasNew() == hasNew() && other.getFunctionType().isEquivalentTo(getFunctionType(), context, allowResolve);
  }

  @Override
  default int resolvedHashCode() {
    // The interface class hash seeds the value with the member kind; hasNew is included to match
    // the equivalence check above.
    return Objects.hash(JSRecordType.CallSignature.class.hashCode(), getFunctionType().resolvedHashCode(), hasNew());
  }
}
