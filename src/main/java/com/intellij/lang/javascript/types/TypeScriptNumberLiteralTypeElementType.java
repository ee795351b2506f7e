/*
 * Element type for numeric literal types in TypeScript. It uses the generic literal-type stub,
 * parameterized by the number literal PSI interface, rather than a dedicated stub interface.
 * createStub builds the number-specific stub implementation from a PSI element, and deserialize
 * builds it from a StubInputStream. construct wraps an AST node in the PSI implementation.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptNumberLiteralTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNumberLiteralTypeElementType
  extends TypeScriptTypeElementType<TypeScriptLiteralTypeStub<TypeScriptNumberLiteralType>, TypeScriptNumberLiteralType> {

  public TypeScriptNumberLiteralTypeElementType() {
    super("NUMBER_LITERAL_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptLiteralTypeStub<TypeScriptNumberLiteralType> createStub(@NotNull TypeScriptNumberLiteralType psi, StubElement parentStub) {
    return new TypeScriptNumberLiteralTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptLiteralTypeStub<TypeScriptNumberLiteralType> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new TypeScriptNumberLiteralTypeStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public TypeScriptNumberLiteralType construct(ASTNode node) {
    return new TypeScriptNumberLiteralTypeImpl(node);
  }
}
