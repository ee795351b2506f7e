/*
 * Maps the "name = value" argument of a metadata attribute to its PSI class and its stub class.
 * createStub builds a stub from a parsed element while stubs are made for indexing, deserialize
 * rebuilds the stub from stored data, and construct wraps an AST node when the tree is built from
 * text.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeNameValuePairImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSAttributeNameValuePairStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of a "name = value" argument of an ActionScript metadata attribute.
 */
public class JSAttributeNameValuePairType extends JSStubElementType<JSAttributeNameValuePairStub, JSAttributeNameValuePair> {
  public JSAttributeNameValuePairType() {
    // The debug name is the text this element type shows in debug output.
    super("ATTRIBUTE_NAME_VALUE_PAIR");
  }

  @Override
  @NotNull
  public JSAttributeNameValuePairStub createStub(@NotNull JSAttributeNameValuePair psi, StubElement parentStub) {
    // The stub copies what it keeps from psi and is placed under parentStub.
    return new JSAttributeNameValuePairStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSAttributeNameValuePairImpl(node);
  }

  @Override
  @NotNull
  public JSAttributeNameValuePairStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the fields in the order the stub writes them.
    return new JSAttributeNameValuePairStubImpl(dataStream, parentStub);
  }
}
