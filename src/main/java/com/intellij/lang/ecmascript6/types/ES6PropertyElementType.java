/*
 * Property element type for ES6 code, built on the general JavaScript property type. It keeps that
 * type's stub machinery but swaps in ES6 classes for the PSI element and the stub. Both the
 * PSI-based and the stream-based stub paths produce the ES6 stub class.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6PropertyImpl;
import com.intellij.lang.ecmascript6.stubs.impl.ES6PropertyStubImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6PropertyElementType extends JSPropertyElementType {
  public ES6PropertyElementType() {
    // It uses its own debug name so it is kept apart from the base property type.
    super("ES6_PROPERTY");
  }

  @Override
  public JSElement construct(ASTNode node) {
    return new ES6PropertyImpl(node);
  }

  @NotNull
  @Override
  public JSPropertyStub createStub(@NotNull final JSProperty psi, final StubElement parentStub) {
    // Any JSProperty is accepted here, but the stub built is always the ES6 implementation.
    return new ES6PropertyStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public JSPropertyStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new ES6PropertyStubImpl(dataStream, parentStub);
  }
}
