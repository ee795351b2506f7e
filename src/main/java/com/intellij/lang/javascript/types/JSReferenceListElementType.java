/*
 * Describes the stub element type for a JSReferenceList, with JSReferenceListImpl as its PSI and
 * JSReferenceListStubImpl as its stub. The stub can be made from a PSI list, from a parent stub
 * alone, or read from a stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSReferenceListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSReferenceListElementType extends JSStubElementType<JSReferenceListStub<JSReferenceList>, JSReferenceList> {
  /**
   * There is no default name: each caller supplies the id, which is handed to the superclass
   * unchanged, so separate instances of this class can be registered under different ids.
   */
  public JSReferenceListElementType(@NonNls final String externalId) {
    super(externalId);
  }

  @NotNull
  public JSReferenceListStub<JSReferenceList> createStub(@NotNull final JSReferenceList referenceList,
                                                                           final StubElement parentStub) {
    return new JSReferenceListStubImpl(referenceList, parentStub, this);
  }

  /**
   * Unlike the overload above, builds a stub attached only to the parent stub, with no PSI element
   * to copy data from. The raw JSReferenceListStubImpl is returned as the generic stub type.
   */
  public JSReferenceListStub<JSReferenceList> createStub(final StubElement parentStub) {
    return new JSReferenceListStubImpl(parentStub, this);
  }

  public PsiElement construct(final ASTNode node) {
    return new JSReferenceListImpl<>(node);
  }

  @NotNull
  public JSReferenceListStub<JSReferenceList> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSReferenceListStubImpl(dataStream, parentStub, this);
  }
}
