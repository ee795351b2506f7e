/*
 * Number literal type that keeps the numeric value, a widening flag and optionally the literal's
 * source text. serialize writes the flag and then the text, and the stream constructor reads them
 * in that same order, re-deriving the double by parsing the text. The text is shown in TypeScript
 * type strings and used as the default value. The flag and strict-source checks decide how
 * strictly other number types are accepted during assignability.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNumberLiteralTypeImpl extends JSNumberType implements JSPrimitiveLiteralType<Double> {
  private final double myLiteral;
  private final boolean myAllowWidening;
  @Nullable
  private final String myValueAsString;


  /**
   * valueAsString may be null; getValueAsString then falls back to Double.toString, so literal 1
   * becomes "1.0".
   */
  public JSNumberLiteralTypeImpl(double literal, boolean allowWidening, @NotNull JSTypeSource source, @Nullable final String valueAsString) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = literal;
    myAllowWidening = allowWidening;
    myValueAsString = valueAsString;
  }

  public JSNumberLiteralTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
    final String value = JSTypeSerializer.readString(inputStream);
    final Double aDouble = JSNumberParser.tryParseNumericValue(value, false);
    // Text that cannot be parsed gives a literal of 0, while the text itself is kept for display
    // and re-serialization.
    myLiteral = aDouble != null ? aDouble.doubleValue() : 0d;
    myValueAsString = value;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
    // Writing getValueAsString instead of the field means a null text is stored as the
    // Double.toString form. For example, literal 5 with no text is written as "5.0" and parsed
    // back as 5.
    JSTypeSerializer.writeString(getValueAsString(), outputStream);
  }

  @NotNull
  public String getValueAsString() {
    return myValueAsString != null ? myValueAsString : Double.toString(myLiteral);
  }

  @NotNull
  @Override
  public Double getLiteral() {
    return myLiteral;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (format == JSType.TypeTextFormat.RESOLVED) {
      builder.append("Number");
      return;
    }
    // In TypeScript, literal 42 with widening allowed prints "number" in CODE format but "42" in
    // other formats. Without widening it prints "42" in every non-RESOLVED format. In JavaScript
    // it always prints "number".
    builder.append(isTypeScript() && (!allowWidening() || format != TypeTextFormat.CODE) ? getValueAsString() : "number");
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull ProcessingContext processingContext) {
    // Strict source and no widening: another number literal is accepted only with exactly the same
    // value.
    if (elementType instanceof JSNumberLiteralTypeImpl &&
        isSourceStrict() &&
        !myAllowWidening) {
      return myLiteral == ((JSNumberLiteralTypeImpl)elementType).myLiteral;
    }
    // This also catches number literals from non-strict sources. Any other number type is accepted
    // by a non-widening literal only in JavaScript, so in TypeScript a plain number is rejected.
    if (!myAllowWidening && elementType instanceof JSNumberType) {
      return isJavaScript();
    }

    // An enum member is accepted only if its field's numeric constant equals this literal. A whole
    // enum type is rejected, and other resolvable types fall through to the base check.
    if (!myAllowWidening && elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      if (resolvedType.isEnumLiteral()) {
        final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
        if (field == null) {
          return false;
        }
        final EnumConstantValue enumConstantValue = field.getConstantValue();
        final Double value = enumConstantValue.getNumericValue();
        // Enum constants without a numeric value give null and are therefore rejected.
        return value != null && value.doubleValue() == myLiteral;
      }
      else if (resolvedType.isEnum()) {
        return false;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {

    // The base check runs first, so the cast is applied only after it succeeds. Values are
    // compared with ==, so 0.0 and -0.0 count as equal.
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve) && myLiteral == ((JSNumberLiteralTypeImpl)type).myLiteral;
  }

  @NotNull
  @Override
  public String getPrimitiveTypeText() {
    return "number";
  }

  @NotNull
  @Override
  protected JSNumberLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNumberLiteralTypeImpl(getLiteral(), myAllowWidening, source, myValueAsString);
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // An unchanged flag returns this instance. Otherwise the copy keeps the value, source and
    // original text.
    if (myAllowWidening == allowWidening) {
      return this;
    }
    return new JSNumberLiteralTypeImpl(getLiteral(), allowWidening, getSource(), myValueAsString);
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    return getValueAsString();
  }
}
