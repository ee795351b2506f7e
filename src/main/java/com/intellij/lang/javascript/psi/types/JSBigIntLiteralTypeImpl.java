/*
 * Represents a bigint literal type that carries a BigInteger value, a widening flag and,
 * optionally, the literal's original text. An instance is built directly or by reading back what
 * serialize writes: first the superclass state, then the widening flag, then the text from
 * getValueAsString. Type text, assignability and equivalence all depend on the stored value and
 * the flag. Copies keep the value, the text and the flag, and change only the source or the flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.util.ProcessingContext;

import java.math.BigInteger;
import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBigIntLiteralTypeImpl extends JSBigIntType implements JSPrimitiveLiteralType<BigInteger> {
  private final BigInteger myLiteral;
  private final boolean myAllowWidening;
  /**
   * When this is null there is no original text, and getValueAsString falls back to the decimal
   * form of myLiteral.
   */
  @Nullable
  private final String myValueAsString;

  public JSBigIntLiteralTypeImpl(BigInteger value,
                                 boolean allowWidening,
                                 @NotNull JSTypeSource source,
                                 @Nullable String valueAsString) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = value;
    myAllowWidening = allowWidening;
    myValueAsString = valueAsString;
  }
  /**
   * Reads the fields in the same order serialize writes them. If the text does not parse, the
   * value becomes zero but the text is still kept, so getLiteral and getValueAsString can
   * disagree.
   */
  public JSBigIntLiteralTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
    final String literalText = JSTypeSerializer.readString(inputStream);
    BigInteger parsedValue = JSNumberParser.tryParseBigInt(literalText);
    myLiteral = parsedValue == null ? BigInteger.ZERO : parsedValue;
    myValueAsString = literalText;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
    // Writes the text rather than the number, so the original spelling survives a round trip
    // through the reading constructor.
    JSTypeSerializer.writeString(getValueAsString(), outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder result) {
    if (format == TypeTextFormat.RESOLVED) {
      result.append("BigInt");
    }
    else {
      final String printValue;
      // Outside TypeScript the result is always "bigint". In TypeScript, a widening literal prints
      // "bigint" only in CODE format; in every other non-resolved format, or when widening is off,
      // it prints its literal text.
      if (!isTypeScript() || (allowWidening() && format == TypeTextFormat.CODE)) {
        printValue = "bigint";
      } else {
        printValue = getValueAsString();
      }

      result.append(printValue);
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    // An exact value match is used only when this type's source is strict and widening is off;
    // otherwise the branches below decide.
    if (elementType instanceof JSBigIntLiteralTypeImpl && isSourceStrict() && !myAllowWidening) {
      return myLiteral.equals(((JSBigIntLiteralTypeImpl)elementType).myLiteral);
    } else if(!myAllowWidening && elementType instanceof JSBigIntType) {
      // allow assignability between literal and primitive in ".js" files
      return isJavaScript();
    } else if(!myAllowWidening && elementType instanceof JSResolvableType) {
      // An enum member type is assignable to a non-widening literal only when that member's
      // constant bigint value equals myLiteral; a whole enum type is rejected.
      final JSResolvedTypeInfo resolved = ((JSResolvableType)elementType).resolveType();
      if(resolved.isEnumLiteral()) {
        final TypeScriptEnumField declaration = resolved.getDeclarationOfType(TypeScriptEnumField.class);
        if(declaration == null) return false;

        final EnumConstantValue constantValue = declaration.getConstantValue();
        final BigInteger result = constantValue.getBigIntValue();
        // A null bigint value from the constant rejects the assignment.
        return result != null && result.equals(myLiteral);
      } else if(resolved.isEnum()) {
        return false;
      }
    }

    // Widening literals, and anything the branches above do not settle, follow the rules of the
    // primitive bigint type.
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type, final ProcessingContext context, boolean strict) {
    // The cast relies on the caller passing an instance of this same class. Values are compared
    // with BigInteger.equals, so differently spelled texts for the same value count as equivalent.
    return super.isEquivalentToWithSameClass(type, context, strict) &&
           myLiteral.equals(((JSBigIntLiteralTypeImpl)type).myLiteral);
  }

  @Override
  @NotNull
  public String getDefaultValue() {
    return getValueAsString();
  }

  /**
   * Returns the original literal text if it is known, otherwise the decimal form of the value.
   */
  @NotNull
  public String getValueAsString() {
    return myValueAsString != null ? myValueAsString : myLiteral.toString();
  }

  @Override
  @NotNull
  public BigInteger getLiteral() {
    return myLiteral;
  }

  @Override
  @NotNull
  public String getPrimitiveTypeText() {
    return "bigint";
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @NotNull
  @Override
  protected JSBigIntLiteralTypeImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    final JSBigIntLiteralTypeImpl copy = new JSBigIntLiteralTypeImpl(getLiteral(), myAllowWidening, source, myValueAsString);
    return copy;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // Returns the same instance when the flag is unchanged, so callers must not count on getting a
    // new object.
    if (myAllowWidening == allowWidening) return this;
    return new JSBigIntLiteralTypeImpl(myLiteral, allowWidening, getSource(), myValueAsString);
  }

}
