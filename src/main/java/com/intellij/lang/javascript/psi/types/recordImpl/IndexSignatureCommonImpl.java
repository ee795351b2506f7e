/*
 * Supplies the default behaviour of an index-signature member, built from a key (parameter) type
 * and a value (member) type. Copying runs the transform over both types and keeps this object when
 * both come back as the same instances. Otherwise it builds a new IndexSignatureImpl that keeps
 * the member source and the computed-property flag. The text form is "[p<sep>key]<sep>value", and
 * a StringBuilder overload renders through a JSTypeTextStringBuilder. Equivalence compares both
 * types, and the hash also mixes in the index-signature kind.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IndexSignatureCommonImpl extends JSRecordType.IndexSignature {
  @Override
  @NotNull
  default JSRecordType.IndexSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldMemberParameterType = getMemberParameterType();
    JSType newMemberParameterType = JSTypeUtils.transformTypeHierarchySafe(oldMemberParameterType, childTransform);
    JSType oldType = getMemberType();
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

    // This object is reused only when neither type changed; if just one changed, the new signature
    // takes both new results.
    if (oldMemberParameterType == newMemberParameterType &&
        oldType == newType) {
      return this;
    }

    JSRecordType.MemberSource sourceElement = getMemberSource();
    return new JSRecordTypeImpl.IndexSignatureImpl(newMemberParameterType, newType, sourceElement, isForComputedProperty());
  }

  @Override
  default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder,
                                                @NotNull String typeSeparator, char quote) {
    // For example, with separator ": ", key text "string" and value text "number", the output is
    // "[p: string]: number".
    builder.append("[");
    // The key is always shown under the fixed name "p", whatever name the source declares.
    builder.append("p");
    builder.append(typeSeparator);
    getMemberParameterType().buildTypeText(format, builder);
    builder.append("]");
    builder.append(typeSeparator);
    getMemberType().buildTypeText(format, builder);
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    getMemberParameterType().accept(visitor);
    getMemberType().accept(visitor);
  }

  @Override
  default boolean isEquivalentTo(JSRecordType.TypeMember otherRaw, @Nullable ProcessingContext context, boolean allowResolve) {
    if (otherRaw == this) return true;
    // A null argument or any other kind of member, such as a call or property signature, gives
    // false here.
    if (!(otherRaw instanceof JSRecordType.IndexSignature)) {
      return false;
    }

    JSRecordType.IndexSignature other = (JSRecordType.IndexSignature)otherRaw;
    // Only the key and value types are compared; the member source and the computed-property flag
    // play no part.
    return getMemberParameterType().isEquivalentTo(other.getMemberParameterType(), context, allowResolve) &&
           getMemberType().isEquivalentTo(other.getMemberType(), context, allowResolve);
  }

  /**
   * This overload is for callers holding a plain StringBuilder. It renders into a fresh
   * JSTypeTextStringBuilder with the main overload and then appends the finished text.
   */
  default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format, @NotNull StringBuilder builder,
                                                @NotNull String typeSeparator, char quote) {
    JSTypeTextStringBuilder jsTypeTextStringBuilder = new JSTypeTextStringBuilder();
    appendMemberPresentation(format, jsTypeTextStringBuilder, typeSeparator, quote);
    builder.append(jsTypeTextStringBuilder.getResult());
  }

  @Override
  default int resolvedHashCode() {
    // The member-kind seed keeps this hash apart from other signature kinds built from the same
    // types; the kind is hashed along with both resolved type hashes.
    return Objects.hash(JSRecordType.IndexSignature.class.hashCode(), getIndexSignatureKind(),
                        getMemberParameterType().resolvedHashCode(), getMemberType().resolvedHashCode());
  }
}
