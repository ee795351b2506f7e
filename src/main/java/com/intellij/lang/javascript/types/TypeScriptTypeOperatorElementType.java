package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeOperatorTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeOperatorStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of a type operator applied to a type, such as "keyof T". The operand is a stubbed
 * child, so the stub itself holds no data.
 */
public class TypeScriptTypeOperatorElementType extends TypeScriptTypeElementType<TypeScriptTypeOperatorStub, TypeScriptTypeOperator> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptTypeOperatorElementType() {
    super("TYPE_OPERATOR");
  }

  @NotNull
  @Override
  public TypeScriptTypeOperatorStub createStub(@NotNull TypeScriptTypeOperator psi, StubElement parentStub) {
    // The psi is not read: the operand is kept as a child stub. Any field added here must also be
    // written and read back in deserialize.
    return new TypeScriptTypeOperatorStubImpl(parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new type operator element.
    return new TypeScriptTypeOperatorTypeImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptTypeOperatorStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub writes nothing of its own, so nothing is read back.
    return new TypeScriptTypeOperatorStubImpl(parentStub, this);
  }
}
