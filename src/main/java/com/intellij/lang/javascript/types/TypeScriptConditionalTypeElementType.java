package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptConditionalTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConditionalTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptConditionalTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of a conditional type, "A extends B ? C : D". Its stub holds no data: the checked,
 * extends and branch types are its stubbed children.
 */
public class TypeScriptConditionalTypeElementType extends TypeScriptTypeElementType<TypeScriptConditionalTypeStub, TypeScriptConditionalType> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptConditionalTypeElementType() {
    super("CONDITIONAL_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptConditionalTypeStub createStub(@NotNull TypeScriptConditionalType psi, StubElement parentStub) {
    // The psi is not read: the stub stores nothing, and the types inside the conditional are kept
    // as child stubs. Any field added here must also be written and read back in deserialize.
    return new TypeScriptConditionalTypeStubImpl(parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new conditional type element.
    return new TypeScriptConditionalTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptConditionalTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub writes nothing of its own, so nothing is read back.
    return new TypeScriptConditionalTypeStubImpl(parentStub, this);
  }
}
