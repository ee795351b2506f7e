/*
 * Connects the MAPPED_TYPE node to its PSI and stub classes. Both stub paths pass this element
 * type to the stub impl. createStub builds the stub from the PSI while indexing. deserialize
 * rebuilds it from the stored stream afterwards. construct returns the PSI element for an AST node
 * when the full tree is needed.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptMappedTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeElementType extends TypeScriptTypeElementType<TypeScriptMappedTypeStub, TypeScriptMappedType> {

  public TypeScriptMappedTypeElementType() {
    super("MAPPED_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptMappedTypeStub createStub(@NotNull TypeScriptMappedType psi, StubElement parentStub) {
    // Along with psi and parentStub, the stub receives this element type.
    return new TypeScriptMappedTypeStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptMappedTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptMappedTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The same constructor shape as createStub, taking dataStream instead of psi, so a stub read
    // from the stream matches one built from PSI.
    return new TypeScriptMappedTypeStubImpl(dataStream, parentStub, this);
  }
}
