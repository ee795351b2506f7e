/*
 * Stub of an extends or implements list that keeps no data of its own. The constructors pass their
 * arguments to JSReferenceListStubBase, and createPsi wraps the stub in a JSReferenceListImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an extends or implements list; the referenced names are child stubs.
 */
public class JSReferenceListStubImpl extends JSReferenceListStubBase<JSReferenceList> implements JSReferenceListStub<JSReferenceList> {
  /**
   * Builds the stub from a parsed list.
   */
  public JSReferenceListStubImpl(final JSReferenceList psi, final StubElement parent,
                                 @NotNull final JSStubElementType<? extends JSReferenceListStub, JSReferenceList> elementType) {
    super(psi, parent, elementType);
  }

  /**
   * Takes neither an element nor a stream; any state comes from the base class's matching
   * constructor.
   */
  public JSReferenceListStubImpl(final StubElement parent, @NotNull final JSStubElementType<? extends JSReferenceListStub, JSReferenceList> elementType) {
    super(parent, elementType);
  }

  /**
   * Rebuilds the stub from a stream, reading whatever JSReferenceListStubBase wrote.
   */
  public JSReferenceListStubImpl(final StubInputStream dataStream, final StubElement parent,
                                 @NotNull final JSStubElementType<? extends JSReferenceListStub, JSReferenceList> elementType) throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public JSReferenceList createPsi() {
    // The diamond lets the compiler infer the type argument of JSReferenceListImpl.
    return new JSReferenceListImpl<>(this);
  }
}
