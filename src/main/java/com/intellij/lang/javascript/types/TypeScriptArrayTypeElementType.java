/*
 * Stub element type for TypeScript array type nodes, named ARRAY_TYPE, linking each tree node to
 * its stub and to its PSI class.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptArrayTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptArrayTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptArrayTypeElementType extends TypeScriptTypeElementType<TypeScriptArrayTypeStub, TypeScriptArrayType> {

  public TypeScriptArrayTypeElementType() {
    super("ARRAY_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptArrayTypeStub createStub(@NotNull final TypeScriptArrayType psi,
                                            final StubElement parentStub) {
    // The stub takes nothing from the PSI element; only the parent stub and this element type are
    // stored.
    return new TypeScriptArrayTypeStubImpl(parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptArrayTypeStub deserialize(@NotNull final StubInputStream dataStream,
                                             final StubElement parentStub) throws IOException {
    // Loading reads nothing from the stream, matching createStub, which also keeps no data of its
    // own.
    return new TypeScriptArrayTypeStubImpl(parentStub, this);
  }

  @Override
  @Nullable
  public PsiElement construct(final ASTNode node) {
    // Each parsed node gets a new array type PSI element built straight from the AST node.
    return new TypeScriptArrayTypeImpl(node);
  }
}
