/*
 * Element type for decorators, created under the name "ATTRIBUTE" but printed as "TS:ATTRIBUTE".
 * It builds ES6DecoratorImpl PSI and ES6DecoratorStubImpl stubs from either the PSI or a stub
 * stream. Whether a stub is made depends on the node's parent, through StubTreeUtil.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.impl.ES6DecoratorStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.psi.impl.ES6DecoratorImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6DecoratorElementType extends JSStubElementType<ES6DecoratorStub, ES6Decorator> {

  public ES6DecoratorElementType() {
    super("ATTRIBUTE");}

  @Override
  @NotNull
  public ES6DecoratorStub createStub(@NotNull ES6Decorator decorator, StubElement parentStub) {
    // Unlike the other element types here, the stub constructors get no element type argument,
    // only the PSI or stream and the parent stub.
    return new ES6DecoratorStubImpl(decorator, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6DecoratorImpl(node);
  }

  @Override
  @NotNull
  public ES6DecoratorStub deserialize(@NotNull StubInputStream dataInput, StubElement parentStub) throws IOException {
    return new ES6DecoratorStubImpl(dataInput, parentStub);
  }

  @Override
  public String toString() {
    return "TS:ATTRIBUTE";
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // Whether a decorator gets a stub is decided by StubTreeUtil.checkParentStubShouldCreate on
    // the node, not by a fixed true.
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
