/*
 * Element type of an ES6 class's extends list. It connects the three ways such a node is made.
 * createStub builds a stub from a parsed element, deserialize rebuilds one from the stub stream,
 * and construct builds the PSI straight from an AST node. Both stub paths pass this instance as
 * the stub's element type.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ReferenceListStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element type of the extends clause of an ES6 class, whose members may be any expression (a
 * mixin call, a class expression) and not only class references.
 */
public class ES6ReferenceListElementType extends JSStubElementType<ES6ReferenceListStub, ES6ReferenceList> {
  public ES6ReferenceListElementType() {
    // The string is the element type's debug name.
    super("ES6_EXTENDS_LIST");
  }

  @NotNull
  @Override
  public ES6ReferenceListStub createStub(@NotNull ES6ReferenceList psi, StubElement parentStub) {
    return new ES6ReferenceListStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ReferenceListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6ReferenceListStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public ES6ReferenceList construct(ASTNode node) {
    // The PSI is built from the AST when no stub is in use.
    return new ES6ReferenceListImpl(node);
  }
}
