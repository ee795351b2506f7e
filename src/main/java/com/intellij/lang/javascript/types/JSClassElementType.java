/*
 * Ties ActionScript class and interface declarations to the ActionScript class PSI and the shared
 * JS class stub. createStub and deserialize both hand this element type to the stub, so a stub
 * built at indexing time and one read back from storage report the same type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.impl.ActionScriptClassImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSClassStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A class or interface declaration of ActionScript.
 */
public class JSClassElementType extends JSClassElementTypeBase<JSClass, JSClassStub<JSClass>> {
  public JSClassElementType() {
    super("CLASS");
  }

  @Override
  @NotNull
  public JSClassStub<JSClass> createStub(@NotNull JSClass psi, StubElement parentStub) {
    return new JSClassStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ActionScriptClassImpl(node);
  }

  @Override
  @NotNull
  public JSClassStub<JSClass> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Passing this, as createStub does, keeps a stub that is read back tied to this element type.
    return new JSClassStubImpl(dataStream, parentStub, this);
  }
}
