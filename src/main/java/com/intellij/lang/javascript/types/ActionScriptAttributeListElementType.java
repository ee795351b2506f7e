/*
 * Element type named "AS_ATTRIBUTE_LIST" that connects ActionScript attribute lists to their PSI
 * and stub classes. construct wraps an AST node in PSI. createStub builds a stub from that PSI,
 * and deserialize rebuilds the stub from a stub stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.impl.ActionScriptAttributeListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ActionScriptAttributeListElementType extends JSAttributeListElementType {
  public ActionScriptAttributeListElementType() {
    super("AS_ATTRIBUTE_LIST");
  }

  @Override
  @NotNull
  public JSAttributeListStub createStub(@NotNull JSAttributeList psi, StubElement parentStub) {
    // Passing this ties the stub to this element type. deserialize below does the same, so stubs
    // built from PSI and stubs read from a stream agree.
    return new ActionScriptAttributeListStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ActionScriptAttributeListImpl(node);
  }

  @Override
  @NotNull
  public JSAttributeListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ActionScriptAttributeListStubImpl(dataStream, parentStub, this);
  }
}
