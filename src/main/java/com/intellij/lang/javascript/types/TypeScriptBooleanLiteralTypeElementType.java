/*
 * Stub element type for TypeScript boolean literal types, named BOOLEAN_LITERAL_TYPE, so these
 * nodes can be kept as stubs and turned back into PSI elements.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptBooleanLiteralTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptBooleanLiteralTypeElementType
  extends TypeScriptTypeElementType<TypeScriptLiteralTypeStub<TypeScriptBooleanLiteralType>, TypeScriptBooleanLiteralType> {

  public TypeScriptBooleanLiteralTypeElementType() {
    super("BOOLEAN_LITERAL_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptLiteralTypeStub<TypeScriptBooleanLiteralType> createStub(@NotNull final TypeScriptBooleanLiteralType psi,
                                                                            final StubElement parentStub) {
    // Unlike the array type, the stub is built from the PSI element itself, so it can keep data
    // taken from that literal.
    return new TypeScriptBooleanLiteralTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptLiteralTypeStub<TypeScriptBooleanLiteralType> deserialize(@NotNull final StubInputStream dataStream,
                                                                             final StubElement parentStub) throws IOException {
    // When loaded, the same stub class is built from the input stream instead, so that class
    // decides what is read back.
    return new TypeScriptBooleanLiteralTypeStubImpl(dataStream, parentStub, this);
  }

  @Override
  @Nullable
  public TypeScriptBooleanLiteralType construct(final ASTNode node) {
    // Narrows the return type to the boolean literal PSI type, and each call builds a new element
    // for the given node.
    return new TypeScriptBooleanLiteralTypeImpl(node);
  }
}
