/*
 * Maps TypeScript external module references between three forms: a
 * TypeScriptExternalModuleReferenceImpl built over an AST node by construct, a stub created from
 * that PSI by createStub, and a stub restored from a StubInputStream by deserialize. Both stub
 * paths produce TypeScriptExternalModuleReferenceStubImpl and give it this element type, so
 * PSI-built and stream-read stubs are the same class.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptExternalModuleReferenceStubImpl;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExternalModuleReferenceElementType
  extends JSStubElementType<TypeScriptExternalModuleReferenceStub, TypeScriptExternalModuleReference> {
  public TypeScriptExternalModuleReferenceElementType() {
    // This id is passed to the base JSStubElementType and identifies the type there.
    super("EXTERNAL_MODULE_REFERENCE");
  }

  @Nullable
  @Override
  public PsiElement construct(final ASTNode node) {
    // The returned element is the PSI view of the node; its interface type is
    // TypeScriptExternalModuleReference, as the generic parameters declare.
    return new TypeScriptExternalModuleReferenceImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptExternalModuleReferenceStub createStub(@NotNull final TypeScriptExternalModuleReference psi,
                                                          final StubElement parentStub) {
    // The new stub is attached under parentStub and gets this element type as its owner.
    return new TypeScriptExternalModuleReferenceStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptExternalModuleReferenceStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Any IOException from reading the stream passes straight to the caller.
    return new TypeScriptExternalModuleReferenceStubImpl(dataStream, parentStub, this);
  }
}
