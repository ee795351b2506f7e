/*
 * Implements the PSI element for a TypeScript string literal type and maps it to a JSType. It
 * tries, in order, a tagged literal key type, then a string literal type holding the inner text,
 * then the plain string type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTaggedLiteralKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStringLiteralTypeImpl extends TypeScriptLiteralTypeBase implements TypeScriptStringLiteralType {
  public TypeScriptStringLiteralTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptStringLiteralTypeImpl(TypeScriptLiteralTypeStub<TypeScriptStringLiteralType> stub,
                                         IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public @NotNull JSType getJSType() {
    // When no inner text can be read, the code skips both literal forms and returns the general
    // string type below.
    final String literal = getInnerText();
    if (literal != null) {
      // A non-null result from tryCreate takes precedence; otherwise the same text becomes an
      // ordinary string literal type.
      final JSType literalType = JSTaggedLiteralKeyTypeImpl.tryCreate(this, this, literal);
      if (literalType != null) return literalType;

      return new JSStringLiteralTypeImpl(literal, false, JSTypeSourceFactory.createTypeSource(this, true));
    }
    return new JSStringType(true, JSTypeSourceFactory.createTypeSource(this, true), JSTypeContext.INSTANCE);
  }
}
