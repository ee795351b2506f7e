/*
 * Element type for ES6 function properties, generic over stub and PSI types so that subclasses can
 * extend it. The public constructor uses the name ES6_FUNCTION_PROPERTY, and the protected one
 * takes a custom name. Stubs are built from PSI or a stream as ES6FunctionPropertyStubImpl, and
 * these properties are included in symbol indexing.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6FunctionPropertyImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6FunctionPropertyStubImpl;
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FunctionPropertyElementType<StubT extends ES6FunctionPropertyStub<PsiT>, PsiT extends ES6FunctionProperty> extends JSFunctionPropertyElementType<StubT, PsiT> {
  public ES6FunctionPropertyElementType() {
    super("ES6_FUNCTION_PROPERTY");
  }

  /**
   * Lets a subclass give itself its own name while inheriting stub creation, deserialization and
   * PSI construction.
   */
  protected ES6FunctionPropertyElementType(final String name) {
    super(name);
  }

  @NotNull
  @Override
  public StubT createStub(@NotNull PsiT psi, StubElement parentStub) {
    // The cast is unchecked, because the object built here is always an
    // ES6FunctionPropertyStubImpl whatever StubT is. The same holds in deserialize.
    StubT stub = (StubT)new ES6FunctionPropertyStubImpl(psi, parentStub);
    return stub;
  }

  @NotNull
  @Override
  public StubT deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StubT stub = (StubT)new ES6FunctionPropertyStubImpl(dataStream, parentStub);
    return stub;
  }

  @Override
  @Nullable
  public PsiElement construct(ASTNode node) {
    return new ES6FunctionPropertyImpl(node);
  }

  /**
   * Returns true for every function property, so each one takes part in symbol indexing.
   */
  @Override
  public boolean shouldIndexSymbol(@NotNull ES6FunctionProperty psi) {
    return true;
  }
}
