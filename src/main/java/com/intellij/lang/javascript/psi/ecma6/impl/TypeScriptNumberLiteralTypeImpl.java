/*
 * Turns a numeric literal type into a literal JS type by parsing its inner text. It tries BigInt
 * first, then a regular number, and falls back to any when neither parse succeeds or the text is
 * missing.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.stubs.IStubElementType;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public class TypeScriptNumberLiteralTypeImpl extends TypeScriptLiteralTypeBase implements TypeScriptNumberLiteralType {
  public TypeScriptNumberLiteralTypeImpl(@NotNull ASTNode node) {
    super(node);
  }

  public TypeScriptNumberLiteralTypeImpl(TypeScriptLiteralTypeStub<? extends TypeScriptLiteralType> stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    String literal = getInnerText();
    if (literal != null) {
      // The BigInt parse is tried before the numeric one, so text it accepts never becomes a plain
      // number type. The original literal text is kept in the result.
      BigInteger bigIntValue = JSNumberParser.tryParseBigInt(literal);
      if (bigIntValue != null) {
        return new JSBigIntLiteralTypeImpl(bigIntValue, false, JSTypeSourceFactory.createTypeSource(this, true), literal);
      } else {
        // Reached only when the BigInt parse returns null. A successful parse yields a number
        // literal type carrying the parsed value and the source text.
        Double doubleValue = JSNumberParser.tryParseNumericValue(literal, true);
        if (doubleValue != null) {
          return new JSNumberLiteralTypeImpl(doubleValue, false, JSTypeSourceFactory.createTypeSource(this, true), literal);
        }
      }
    }
    // Missing text or text neither parser accepts gives the any type.
    return JSAnyType.get(this, true);
  }
}
