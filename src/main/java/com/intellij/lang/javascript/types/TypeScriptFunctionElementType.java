/*
 * Stub element type for TypeScript functions. createStub turns a parsed TypeScriptFunction into a
 * TypeScriptFunctionStubImpl, deserialize reads the same stub class from a StubInputStream, and
 * construct builds a TypeScriptFunctionImpl from an AST node. The stub is generic over
 * TypeScriptFunction, and both stub paths return that parameterized type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionElementType extends JSStubElementType<TypeScriptFunctionStub<TypeScriptFunction>, TypeScriptFunction> {
  public TypeScriptFunctionElementType() {
    // The id passed to the base stub element type for this type.
    super("TYPESCRIPT_FUNCTION");
  }

  @NotNull
  @Override
  public TypeScriptFunctionStub<TypeScriptFunction> createStub(@NotNull final TypeScriptFunction psi,
                                                               final StubElement parentStub) {
    // Built from the PSI function under parentStub; as with the enum type, the stub does not
    // receive this element type.
    return new TypeScriptFunctionStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(final ASTNode node) {
    // Produces the PSI element for a function node without going through a stub.
    return new TypeScriptFunctionImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptFunctionStub<TypeScriptFunction> deserialize(@NotNull final StubInputStream dataStream,
                                                                final StubElement parentStub) throws IOException {
    // Must restore the stub class that createStub builds; a read failure ends in IOException.
    return new TypeScriptFunctionStubImpl(dataStream, parentStub);
  }
}
