/*
 * Supplies the default behaviour of a named property member of a record type. Copying runs the
 * transform over the property type and, if a different instance comes back, builds a new
 * PropertySignatureImpl that keeps the name, optional and const flags, and member source. Text
 * output goes through the static appendPresentation, which takes the name as an argument so other
 * signature classes can reuse it with a name of their choice. It writes "readonly name?: type", or
 * method-style text for members declared by a JSFunction. Equivalence and hashing both use the
 * name, the type and the optional flag, but not the const flag.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PropertySignatureCommonImpl extends JSRecordType.PropertySignature {
  @Override
  @NotNull
  default JSRecordType.PropertySignature copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldType = getJSType();
    JSType type = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    // The check is by reference, so a transform that hands back the same type instance keeps this
    // signature as is.
    if (oldType != type) {
      JSRecordType.MemberSource sourceElement = getMemberSource();
      return new JSRecordTypeImpl.PropertySignatureImpl(getMemberName(), type, isOptional(), isConst(), sourceElement);
    }
    return this;
  }

  @Override
  default void appendMemberPresentation(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder,
                                                @NotNull String typeSeparator, char quote) {
    // The member's own name is passed through; other callers of appendPresentation may pass a
    // different one.
    appendPresentation(this, format, builder, typeSeparator, quote, getMemberName());
  }

  static void appendPresentation(@NotNull JSRecordType.PropertySignature propertySignature,
                                         @NotNull JSType.TypeTextFormat format,
                                         @NotNull JSTypeTextBuilder builder,
                                         @NotNull String typeSeparator, char quote, @NotNull String name) {
    // A const property is shown with the readonly modifier ahead of its name.
    if (propertySignature.isConst()) {
      builder.append("readonly ");
    }
    // The name is first passed through JSSymbolUtil.handleSpecialPropertyNames with the caller's
    // quote character, so what is written may differ from the raw member name.
    name = JSSymbolUtil.handleSpecialPropertyNames(name, quote);
    builder.append(name);
    if (propertySignature.isOptional()) {
      builder.append("?");
    }

    final JSType propertyType = propertySignature.getJSType();
    // With a null type, only the modifier, the name and any "?" are written, for example "readonly
    // x?", with no separator.
    if (propertyType != null) {
      // Method-style text is written directly after the name with no separator, so a method reads
      // like "name(...)" rather than "name: type".
      if (isFunctionMember(propertySignature, propertyType)) {
        ((JSFunctionTypeImpl)propertyType).buildTypeTextImpl(format, builder, false);
      }
      else {
        // Parentheses are added only for JavaScript types that JSTypeUtils flags as needing a
        // wrap, giving for example "x: (T)" where T stands for the type's text.
        boolean appendBrackets = propertyType.isJavaScript() && JSTypeUtils.isNeedWrapTypeForSerialization(propertyType);
        builder.append(typeSeparator);
        if (appendBrackets) builder.append("(");
        propertyType.buildTypeText(format, builder);
        if (appendBrackets) builder.append(")");
      }
    }
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    JSType type = getJSType();
    // A property with no type has no children to visit.
    if (type != null) type.accept(visitor);
  }

  static boolean isFunctionMember(@NotNull JSRecordType.TypeMember typeMember, @Nullable JSType propertyType) {
    // Both conditions must hold: a JSFunctionTypeImpl type whose single source element is a
    // JSFunction. A function-typed property from any other source is printed in the "name: type"
    // form.
    return propertyType instanceof JSFunctionTypeImpl && typeMember.getMemberSource().getSingleElement() instanceof JSFunction;
  }

  @Override
  default boolean isEquivalentTo(@Nullable JSRecordType.TypeMember other, @Nullable ProcessingContext context, boolean allowResolve) {
    return arePropertySignaturesEqual(this, other, context, allowResolve);
  }

  static boolean arePropertySignaturesEqual(@NotNull JSRecordType.PropertySignature first, @Nullable JSRecordType.TypeMember otherRaw,
                                            @Nullable ProcessingContext processingContext, boolean allowResolve) {
    if (otherRaw == first) return true;
    if (!(otherRaw instanceof JSRecordType.PropertySignature)) return false;

    JSRecordType.PropertySignature other = (JSRecordType.PropertySignature)otherRaw;
    // When the first type is null, the two match only if the other type is also null. The const
    // flag is not compared, so a readonly property and a writable one can still be equivalent.
    return first.getMemberName().equals(other.getMemberName()) &&
           (first.getJSType() != null
            ? first.getJSType().isEquivalentTo(other.getJSType(), processingContext, allowResolve)
            : other.getJSType() == null) &&
           first.isOptional() == other.isOptional();
  }

  @Override
  default int resolvedHashCode() {
    // Hashes the same three things equivalence compares: name, type and optional flag. The type
    // goes through getResolvedHashCodeSafe because getJSType may return null here.
    return Objects
      .hash(JSRecordType.PropertySignature.class.hashCode(),
            getMemberName(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getJSType()), isOptional()
      );
  }
}
