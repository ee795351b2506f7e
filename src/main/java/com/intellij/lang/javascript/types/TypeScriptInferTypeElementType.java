/*
 * Connects the INFER_TYPE node to its PSI and stub classes. createStub and deserialize both hand
 * this element type to the stub impl. One fills the stub from the live PSI element during
 * indexing, and the other fills it from the stored stream on later loads. construct wraps an AST
 * node when the full tree is built.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInferTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInferTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptInferTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInferTypeElementType extends TypeScriptTypeElementType<TypeScriptInferTypeStub, TypeScriptInferType> {

  public TypeScriptInferTypeElementType() {
    super("INFER_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptInferTypeStub createStub(@NotNull TypeScriptInferType psi, StubElement parentStub) {
    // The arguments are psi, its parent stub and this element type, in that order.
    return new TypeScriptInferTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptInferTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // This mirrors createStub with the stream in place of psi, so both paths yield a stub of the
    // same element type.
    return new TypeScriptInferTypeStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptInferTypeImpl(node);
  }
}
