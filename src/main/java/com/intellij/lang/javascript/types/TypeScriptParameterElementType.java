/*
 * Element type for TypeScript parameters. It extends the JavaScript parameter element type and
 * swaps in TypeScript PSI and stub implementations. Unlike the sibling element types, both stub
 * constructors here take no element type argument.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptParameterStubImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterElementType extends JSParameterElementType {
  public TypeScriptParameterElementType() {
    // Debug name passed up to JSParameterElementType.
    super("TYPESCRIPT_PARAMETER");
  }

  @NotNull
  @Override
  public JSParameterStub createStub(@NotNull JSParameter psi, StubElement parentStub) {
    return new TypeScriptParameterStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptParameterImpl(node);
  }

  @NotNull
  @Override
  public JSParameterStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptParameterStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSParameter psi) {
    // Answers true only for parameters that TypeScriptPsiUtil reports as class members, so every
    // other parameter gets false and the result varies per element rather than being constant.
    return TypeScriptPsiUtil.isClassMember(psi);
  }
}
