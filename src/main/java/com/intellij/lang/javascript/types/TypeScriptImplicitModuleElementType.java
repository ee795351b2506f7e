/*
 * Element type for TypeScript implicit modules, with the debug name IMPLICIT_MODULE. It maps a
 * parsed node to TypeScriptImplicitModuleImpl and creates TypeScriptImplicitModuleStubImpl from
 * PSI or from a stream. Unlike the signature and global export types, it does not pass itself into
 * the stub constructors.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitModuleImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptImplicitModuleStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplicitModuleElementType extends JSStubElementType<TypeScriptImplicitModuleStub, TypeScriptImplicitModule> {
  public TypeScriptImplicitModuleElementType() {
    super("IMPLICIT_MODULE");
  }

  @NotNull
  @Override
  public TypeScriptImplicitModuleStub createStub(@NotNull TypeScriptImplicitModule psi, StubElement parentStub) {
    // Runs while the stub tree is built from PSI; the stub is attached under parentStub.
    return new TypeScriptImplicitModuleStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptImplicitModuleImpl(node);
  }

  @NotNull
  @Override
  public TypeScriptImplicitModuleStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Must read the stream in the same order the stub wrote it, or the stubs that follow are
    // misread.
    return new TypeScriptImplicitModuleStubImpl(dataStream, parentStub);
  }
}
