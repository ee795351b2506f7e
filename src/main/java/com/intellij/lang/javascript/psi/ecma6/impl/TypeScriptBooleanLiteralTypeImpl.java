/*
 * PSI element for the TypeScript literal types `true` and `false`, built from an AST node or a
 * stub, which turns its text into a boolean literal JS type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptBooleanLiteralTypeImpl extends TypeScriptLiteralTypeBase
  implements TypeScriptBooleanLiteralType {
  public TypeScriptBooleanLiteralTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptBooleanLiteralTypeImpl(TypeScriptLiteralTypeStub<? extends TypeScriptLiteralType> stub,
                                          IStubElementType type) {
    super(stub, type);
  }

  public boolean getValue() {
    String text = getInnerText();
    // Boolean.valueOf yields true only for "true" in any letter case; any other text, or null,
    // gives false.
    return Boolean.valueOf(text);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    final JSBooleanLiteralTypeImpl impl =
      new JSBooleanLiteralTypeImpl(getValue(), false, JSTypeSourceFactory.createTypeSource(this, true));
    return impl;
  }
}
