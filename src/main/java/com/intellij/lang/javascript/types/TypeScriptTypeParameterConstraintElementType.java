package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterConstraintImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterConstraintStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeParameterConstraintStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of the constraint of a type parameter, the "extends B" of "T extends B". The
 * constraining type is a stubbed child; the stub itself holds no data.
 */
public class TypeScriptTypeParameterConstraintElementType extends JSStubElementType<TypeScriptTypeParameterConstraintStub, TypeScriptTypeParameterConstraint> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public TypeScriptTypeParameterConstraintElementType() {
    super("TYPE_PARAMETER_CONSTRAINT");
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterConstraintStub createStub(@NotNull TypeScriptTypeParameterConstraint psi, StubElement parentStub) {
    // The psi is not read: the stub stores nothing, and the constraining type is kept as a child
    // stub. Any field added here must also be written and read back in deserialize.
    return new TypeScriptTypeParameterConstraintStubImpl(parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Each tree node of this type gets its own new constraint element.
    return new TypeScriptTypeParameterConstraintImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptTypeParameterConstraintStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // The stub writes nothing of its own, so nothing is read back.
    return new TypeScriptTypeParameterConstraintStubImpl(parentStub, this);
  }
}
