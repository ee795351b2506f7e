/*
 * Connects the TYPESCRIPT_INTERFACE node to its PSI and stub classes, so interfaces can be looked
 * up from the stub tree without parsing the file. createStub builds the stub from the interface
 * PSI during indexing. deserialize rebuilds it from the stored stream under its parent. construct
 * creates the PSI element over an AST node when the full tree is loaded.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptInterfaceStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInterfaceElementType extends JSStubElementType<TypeScriptInterfaceStub, TypeScriptInterface> {
  public TypeScriptInterfaceElementType() {
    super("TYPESCRIPT_INTERFACE");
  }

  @NotNull
  @Override
  public TypeScriptInterfaceStub createStub(@NotNull TypeScriptInterface psi, StubElement parentStub) {
    // The stub draws its data from psi and is placed under parentStub in the stub tree.
    return new TypeScriptInterfaceStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptInterfaceImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptInterfaceStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub impl reads its own fields from dataStream, so it must read them back in the order
    // they were written.
    return new TypeScriptInterfaceStubImpl(dataStream, parentStub);
  }
}
