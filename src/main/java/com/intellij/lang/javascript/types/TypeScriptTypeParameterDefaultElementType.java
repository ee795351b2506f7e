package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterDefaultImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterDefaultStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeParameterDefaultStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of the default of a type parameter, the "= D" of "T = D". The default type is a
 * stubbed child; the stub itself holds no data.
 */
public class TypeScriptTypeParameterDefaultElementType extends JSStubElementType<TypeScriptTypeParameterDefaultStub, TypeScriptTypeParameterDefault> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptTypeParameterDefaultElementType() {
    super("TYPE_PARAMETER_DEFAULT");
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterDefaultStub createStub(@NotNull TypeScriptTypeParameterDefault psi, StubElement parentStub) {
    // The psi is not read: the stub stores nothing, and the default type is kept as a child stub.
    // Any field added here must also be written and read back in deserialize.
    return new TypeScriptTypeParameterDefaultStubImpl(parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new default element.
    return new TypeScriptTypeParameterDefaultImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterDefaultStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub writes nothing of its own, so nothing is read back.
    return new TypeScriptTypeParameterDefaultStubImpl(parentStub, this);
  }
}
