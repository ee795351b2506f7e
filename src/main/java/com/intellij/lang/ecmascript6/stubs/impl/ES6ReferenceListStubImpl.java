/*
 * Stub of an ES6 class's extends list, with no fields of its own. The stub keeps only its parent,
 * its element type and the base data, and the list's members are separate child stubs. createPsi
 * wraps the stub in ES6ReferenceListImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSReferenceListStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the extends list of an ES6 class; its members (references, calls, class expressions) are child
 * stubs, so it keeps nothing of its own.
 */
public class ES6ReferenceListStubImpl extends JSReferenceListStubBase<ES6ReferenceList> implements ES6ReferenceListStub {
  /**
   * The element type is passed in, typically by ES6ReferenceListElementType, which passes itself.
   */
  public ES6ReferenceListStubImpl(final ES6ReferenceList psi, final StubElement parent,
                                  @NotNull final JSStubElementType<? extends ES6ReferenceListStub, ES6ReferenceList> elementType) {
    super(psi, parent, elementType);
  }

  public ES6ReferenceListStubImpl(final StubInputStream dataStream, final StubElement parent,
                                  @NotNull final JSStubElementType<? extends ES6ReferenceListStub, ES6ReferenceList> elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6ReferenceList createPsi() {
    return new ES6ReferenceListImpl(this);
  }
}
