/*
 * Element type for TypeScript function type nodes, registered under the debug name FUNCTION_TYPE.
 * It maps a parsed node to TypeScriptFunctionTypeImpl. It builds TypeScriptFunctionTypeStubImpl
 * either from PSI or from a stream, and it opts every function type out of symbol indexing.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionTypeElementType extends TypeScriptTypeElementType<TypeScriptFunctionTypeStub, TypeScriptFunctionType> {

  public TypeScriptFunctionTypeElementType() {
    super("FUNCTION_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptFunctionTypeStub createStub(@NotNull final TypeScriptFunctionType psi, final StubElement parentStub) {
    // Runs while stubs are built from PSI; the stub is placed under parentStub in the tree.
    return new TypeScriptFunctionTypeStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptFunctionTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptFunctionTypeStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new TypeScriptFunctionTypeStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull final TypeScriptFunctionType psi) {
    // Unconditionally false: unlike the function expression type, which defers to the JavaScript
    // rule, no function type is indexed as a symbol, whatever it contains.
    return false;
  }
}
