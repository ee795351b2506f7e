/*
 * Element type for assignment properties, built on the shared JSPropertyElementType. It turns a
 * parse-tree node into ES6AssignmentPropertyImpl PSI, builds an ES6AssignmentPropertyStubImpl from
 * that PSI, and rebuilds the same stub class from a StubInputStream, so stubs written and read
 * back have one type.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6AssignmentPropertyImpl;
import com.intellij.lang.ecmascript6.stubs.impl.ES6AssignmentPropertyStubImpl;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6AssignmentPropertyElementType extends JSPropertyElementType {
  public ES6AssignmentPropertyElementType() {
    // The string is the debug name handed to JSPropertyElementType.
    super("ASSIGNMENT_PROPERTY");
  }

  @Override
  public ES6AssignmentProperty construct(ASTNode node) {
    return new ES6AssignmentPropertyImpl(node);
  }

  @Override
  @NotNull
  public ES6AssignmentPropertyStubImpl createStub(@NotNull JSProperty psi, StubElement parentStub) {
    // The parent's signature accepts any JSProperty, so callers must pass an ES6AssignmentProperty
    // here, or the cast throws ClassCastException.
    return new ES6AssignmentPropertyStubImpl((ES6AssignmentProperty)psi, parentStub);
  }

  @NotNull
  @Override
  public JSPropertyStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Passes this so the rebuilt stub refers back to this element type.
    return new ES6AssignmentPropertyStubImpl(dataStream, parentStub, this);
  }
}
