/*
 * Models a string literal type as its unquoted value plus a flag saying whether it may widen to
 * plain string. Serialization writes both after the base string type's data, and the stream
 * constructor reads them back in that order. Type text is either the quoted literal or plain
 * string, depending on format and language. Assignability compares literal values when the source
 * is strict, and lets a non-widening literal accept an enum member whose constant string equals
 * its value.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSStringLiteralTypeImpl extends JSStringType implements JSPrimitiveLiteralType<String> {
  /**
   * Stored without quotes; buildTypeTextImpl and getDefaultValue add the double quotes when
   * printing.
   */
  protected final @NotNull String myUnquotedValue;
  /**
   * When true, the literal may be treated as plain string in code-format text, and assignability
   * falls through to the base string rules.
   */
  protected final boolean myAllowWidening;

  public JSStringLiteralTypeImpl(@NotNull String literal, boolean allowWidening, @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myUnquotedValue = literal;
    myAllowWidening = allowWidening;
  }

  /**
   * Reads base data, then the value, then the flag, mirroring serialize; changing the order in one
   * requires the same change in the other.
   */
  public JSStringLiteralTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    myUnquotedValue = JSTypeSerializer.readString(inputStream);
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myUnquotedValue, outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
  }

  @Override
  public @NotNull String getLiteral() {
    return myUnquotedValue;
  }

  @Override
  public @NotNull String getPrimitiveTypeText() {
    return "string";
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Example: value abc, not ECMA, format CODE. With widening false this prints "abc" in quotes;
    // with widening true it prints string. For ECMA or RESOLVED format it always prints String.
    if (!isEcma() && format != TypeTextFormat.RESOLVED) {
      if (allowWidening() && isJavaScript()) {
        builder.append("string");
        return;
      }
      builder.append(allowWidening() && format == TypeTextFormat.CODE ? "string" : StringUtil.wrapWithDoubleQuote(myUnquotedValue));
    }
    else {
      builder.append("String");
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Under a strict source, two literal types compare by value alone when this one cannot widen
    // or a subtyping comparison is under way, so "a" and "b" are not assignable.
    if (elementType instanceof JSStringLiteralTypeImpl
        && isSourceStrict()
        && (!myAllowWidening || processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) == Boolean.TRUE)) {
      return myUnquotedValue.equals(((JSStringLiteralTypeImpl)elementType).myUnquotedValue);
    }
    // Any other string type is accepted in JavaScript, rejected by a non-widening literal, and
    // otherwise left to the base rules.
    if (elementType instanceof JSStringType) {
      if (isJavaScript()) return true;
      if (!myAllowWidening) return false;
    }
    // For a non-widening literal, an enum member is accepted only if its constant string equals
    // this value. A member with a non-string constant or no declaration is rejected, and so is a
    // whole enum type.
    if (!myAllowWidening) {
      if (elementType instanceof JSResolvableType) {
        JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
        if (resolvedType.isEnumLiteral()) {
          TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
          if (field == null) return false;
          EnumConstantValue value = field.getConstantValue();
          String stringValue = value.getStringValue();
          return stringValue != null && stringValue.equals(myUnquotedValue);
        }
        else if (resolvedType.isEnum()) {
          return false;
        }
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    return myUnquotedValue.equals(((JSStringLiteralTypeImpl)type).myUnquotedValue) && super.isEquivalentToWithSameClass(type, processingContext, allowResolve);
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  protected @NotNull JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStringLiteralTypeImpl(getLiteral(), myAllowWidening, source);
  }

  @Override
  public @NotNull JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // Returns this instance when the flag already matches, so no copy is made.
    if (myAllowWidening == allowWidening) {
      return this;
    }
    return new JSStringLiteralTypeImpl(myUnquotedValue, allowWidening, getSource());
  }

  @Override
  public @NotNull String getDefaultValue() {
    StringBuilder builder = new StringBuilder();
    // Escapes the value for a double-quote delimiter before wrapping it, so the default value is a
    // quoted source literal.
    JSStringUtil.escapeSimpleStringChars(myUnquotedValue, '\"', false, false, false, builder);
    return StringUtil.wrapWithDoubleQuote(builder.toString());
  }
}
