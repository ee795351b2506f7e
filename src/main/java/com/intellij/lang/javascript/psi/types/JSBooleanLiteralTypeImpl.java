/*
 * Represents a true or false literal type with a widening flag. serialize writes the superclass
 * state, then the literal, then the flag, and the protected constructor reads them back in that
 * same order. Printing, assignability and equivalence use the literal and the flag. Copies change
 * only the source or the flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public final class JSBooleanLiteralTypeImpl extends JSBooleanType implements JSPrimitiveLiteralType<Boolean> {
  private final boolean myLiteral;
  private final boolean myAllowWidening;

  public JSBooleanLiteralTypeImpl(boolean literal,
                                  boolean allowWidening,
                                  @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = literal;
    myAllowWidening = allowWidening;
  }

  /**
   * The two reads must stay in the same order as the writes in serialize, or the literal and the
   * flag would be swapped.
   */
  protected JSBooleanLiteralTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    super(source, serialized);
    myLiteral = JSTypeSerializer.readBoolean(serialized);
    myAllowWidening = JSTypeSerializer.readBoolean(serialized);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLiteral, outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
  }

  @Override
  @NotNull
  public Boolean getLiteral() {
    return myLiteral;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder result) {
    if (format == TypeTextFormat.RESOLVED) {
      result.append("Boolean");
    }
    else {
      // For example, a non-widening true in TypeScript prints "true", a widening one in CODE
      // format prints "boolean", any JavaScript source prints "boolean", and RESOLVED always
      // prints "Boolean".
      result.append(isTypeScript() && (!allowWidening() || format != TypeTextFormat.CODE) ? String.valueOf(myLiteral) : "boolean");
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    // Unlike the bigint literal, an exact match here requires both sources to be strict and
    // widening to be off.
    if (elementType instanceof JSBooleanLiteralTypeImpl && isSourceStrict() && elementType.isSourceStrict() && !myAllowWidening) {
      return myLiteral == ((JSBooleanLiteralTypeImpl)elementType).myLiteral;
    } else if(!myAllowWidening && elementType instanceof JSBooleanType) {
      // Otherwise, a non-widening literal accepts any boolean type when either side comes from
      // JavaScript.
      return isJavaScript() || elementType.isJavaScript();
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type, final ProcessingContext context, boolean strict) {
    // The cast assumes the caller passes the same class. Comparing the literals first skips the
    // superclass check when they differ.
    return myLiteral == ((JSBooleanLiteralTypeImpl)type).myLiteral && super.isEquivalentToWithSameClass(type, context, strict);
  }

  @NotNull
  @Override
  protected JSBooleanLiteralTypeImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    // Unboxes the literal so the copy gets the same primitive value.
    return new JSBooleanLiteralTypeImpl(getLiteral().booleanValue(), myAllowWidening, source);
  }

  @Override
  @NotNull
  public String getPrimitiveTypeText() {
    return "boolean";
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    if (myAllowWidening == allowWidening) return this;
    return new JSBooleanLiteralTypeImpl(myLiteral, allowWidening, getSource());
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    // Matches the text that TypeScript prints for this literal.
    return myLiteral ? "true" : "false";
  }
}
