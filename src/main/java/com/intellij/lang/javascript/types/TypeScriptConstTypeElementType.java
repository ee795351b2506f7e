package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptConstTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConstTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptConstTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of the "const" of a cast such as "x as const"; the node is the keyword alone, so its
 * stub holds no data.
 */
public class TypeScriptConstTypeElementType extends TypeScriptTypeElementType<TypeScriptConstTypeStub, TypeScriptConstType> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptConstTypeElementType() {
    super("CONST_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptConstTypeStub createStub(@NotNull TypeScriptConstType psi, StubElement parentStub) {
    // The psi is not read, since the bare keyword has nothing to keep. Any field added here must
    // also be written and read back in deserialize.
    return new TypeScriptConstTypeStubImpl(parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new const type element.
    return new TypeScriptConstTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptConstTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub writes nothing of its own, so nothing is read back.
    return new TypeScriptConstTypeStubImpl(parentStub, this);
  }
}
