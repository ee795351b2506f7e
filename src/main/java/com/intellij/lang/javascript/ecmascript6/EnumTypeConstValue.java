/*
 * Holds the value of an enum member as a literal type, covering number, bigint and string
 * literals. Values are made by the factory methods or rebuilt from serialized text, and the typed
 * getters unpack the literal by checking its concrete class. Auto-numbered members come from
 * increaseNumericDelta. Any case that cannot be handled falls back to the shared invalid value
 * instead of returning null.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.psi.PsiElement;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumTypeConstValue implements EnumConstantValue {
  /**
   * Null means the value is invalid (see isValid). Any non-literal type makes all three typed
   * getters return null.
   */
  private @Nullable final JSType myType;

  /**
   * The string form is kept next to the double so the number can be shown as it was written in
   * source, which parsing alone would lose.
   */
  public static EnumTypeConstValue createForNumber(double value, String stringValue, PsiElement context) {
    JSTypeSource src = JSTypeSourceFactory.createTypeSource(context, true);
    return new EnumTypeConstValue(new JSNumberLiteralTypeImpl(value, false, src, stringValue));
  }

  public static EnumTypeConstValue createForBigInt(BigInteger value, String stringValue, PsiElement context) {
    JSTypeSource src = JSTypeSourceFactory.createTypeSource(context, true);
    return new EnumTypeConstValue(new JSBigIntLiteralTypeImpl(value, false, src, stringValue));
  }

  public static @NotNull EnumConstantValue deserialize(@NotNull JSTypeSource source, @Nullable String serializedType) {
    // Missing serialized text gives the invalid singleton. Otherwise the type is read back with
    // the same serializer format that getSerializedString writes.
    return serializedType == null ? InvalidEnumConstantValue.INSTANCE :
           new EnumTypeConstValue(JSTypeSerializer.TYPE_SERIALIZER.read(source, new StringCharacterIterator(serializedType)));
  }

  public EnumTypeConstValue(@Nullable JSType type) {
    myType = type;
  }

  @Override
  public @Nullable String getStringValue() {
    return myType instanceof JSStringLiteralTypeImpl ? ((JSStringLiteralTypeImpl)myType).getLiteral() : null;
  }

  @Override
  public @Nullable Double getNumericValue() {
    return myType instanceof JSNumberLiteralTypeImpl ? ((JSNumberLiteralTypeImpl)myType).getLiteral() : null;
  }

  @Override
  public @Nullable BigInteger getBigIntValue() {
    return myType instanceof JSBigIntLiteralTypeImpl ? ((JSBigIntLiteralTypeImpl)myType).getLiteral() : null;
  }

  @Override
  public @NotNull EnumConstantValue increaseNumericDelta(int delta) {
    // Only number literals can be incremented; string, bigint and invalid values all give the
    // invalid singleton.
    if (!(myType instanceof JSNumberLiteralTypeImpl)) return InvalidEnumConstantValue.INSTANCE;
    double literal = ((JSNumberLiteralTypeImpl)myType).getLiteral();
    // Whole values are printed without a fraction: 3.0 with delta 1 gives "4", while 2.5 gives
    // "3.5". A double too large for int, such as 1e10, saturates on the cast, fails the equality
    // test and is printed in double form.
    String asString = (int)literal == literal ? String.valueOf((int)literal + delta) : String.valueOf(literal + delta);
    return new EnumTypeConstValue(new JSNumberLiteralTypeImpl(literal + delta, false, myType.getSource(), asString));
  }

  @Override
  public @Nullable String getSerializedString() {
    return JSTypeUtils.serializeType(myType);
  }

  @Override
  public @Nullable String getAsString() {
    // The checks are ordered string, number, then bigint, and the first match supplies the text;
    // for numbers and bigints that is the stored source text.
    String stringValue = getStringValue();
    if (stringValue != null) {
      return stringValue;
    }
    else if (myType instanceof JSNumberLiteralTypeImpl) {
      return ((JSNumberLiteralTypeImpl)myType).getValueAsString();
    }
    else if (myType instanceof JSBigIntLiteralTypeImpl) {
      return ((JSBigIntLiteralTypeImpl)myType).getValueAsString();
    }
    return null;
  }

  @Override
  public boolean isLiteral() {
    return myType instanceof JSLiteralType;
  }

  @Override
  public boolean isValid() {
    return myType != null;
  }

  @Override
  public @Nullable JSType getExpandedJSType(@Nullable PsiElement source) {
    // With a source element the whole type is re-sourced to it, so the result points at the
    // caller's location rather than the enum declaration.
    JSType createdType = (source == null) ? myType
                                          : JSTypeBaseImpl.replaceSourceRecursive(myType, JSTypeSourceFactory.createTypeSource(source, true));
    // A typeof type is widened to the number primitive instead of being returned as is.
    if (createdType instanceof JSTypeofTypeImpl) {
      return new JSNumberType(true, JSTypeSourceFactory.createTypeSource(source, true), JSTypeContext.INSTANCE);
    }
    return createdType;
  }

  @Override
  public @Nullable String getDescription() {
    String stringValue = getStringValue();
    if (stringValue != null) return stringValue;
    Double numericValue = getNumericValue();
    // Numbers are shown with at most six fraction digits and no trailing zeros: 1.0 gives "1" and
    // 0.1234567 gives "0.123457". Bigint values have no description.
    return numericValue != null ? new DecimalFormat("#.######").format(numericValue) : null;
  }
}
