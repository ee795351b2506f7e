package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptEntityNameStubImpl;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.impl.TypeScriptEntityNameImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of a TypeScript entity name, the "A.B" of "import x = A.B;". The stub keeps the
 * reference text, so an import alias can be followed without parsing the file.
 */
public class TypeScriptEntityNameElementType extends JSStubElementType<TypeScriptEntityNameStub, TypeScriptEntityName> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptEntityNameElementType() {
    super("ENTITY_NAME");
  }

  @NotNull
  @Override
  public TypeScriptEntityNameStub createStub(@NotNull TypeScriptEntityName psi, StubElement parentStub) {
    // The reference text kept here lets an import alias be followed from stubs alone; it must be
    // written and read back in the same order.
    return new TypeScriptEntityNameStubImpl(psi, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new entity name element.
    return new TypeScriptEntityNameImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptEntityNameStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // This type is passed so a stub read back reports the same element type.
    return new TypeScriptEntityNameStubImpl(dataStream, parentStub, this);
  }
}
