/*
 * Stub element type for a name bound by an ES6 import. It creates and restores stubs just like the
 * other import types, but it overrides the symbol-indexing hook. So these bindings get stubs, yet
 * the base type does not index them as symbols.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedBindingImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedBindingStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportedBindingStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportedBindingElementType extends JSStubElementType<ES6ImportedBindingStub, ES6ImportedBinding> {
  public ES6ImportedBindingElementType() {
    super("IMPORTED_BINDING");
  }

  @NotNull
  @Override
  public ES6ImportedBindingStub createStub(@NotNull final ES6ImportedBinding psi, final StubElement parentStub) {
    // The stub is made from the binding's PSI element and attached to its parent stub.
    return new ES6ImportedBindingStubImpl(psi, parentStub);
  }

  @NotNull
  @Override
  public ES6ImportedBindingStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // The stream constructor has to read back exactly the data that was written for this stub.
    return new ES6ImportedBindingStubImpl(dataStream, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6ImportedBindingImpl(node);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull ES6ImportedBinding psi) {
    // Returns false for every binding, so none is indexed as a symbol. createStub above still
    // builds a stub for each one.
    return false;
  }
}
