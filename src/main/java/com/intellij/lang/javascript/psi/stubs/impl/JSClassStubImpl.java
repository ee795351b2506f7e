/*
 * Stub for ActionScript classes. Both constructors defer to the qualified-object base, and
 * createPsi builds an ActionScriptClassImpl from the stub. The two hooks tell the base which
 * qualified-name indexes to fill: the general one always, and the global one depending on
 * StubTreeUtil.isFromGlobalNamespace.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.actionscript.psi.impl.ActionScriptClassImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ActionScript class or interface.
 */
public class JSClassStubImpl<T extends JSClass> extends JSQualifiedObjectStubBase<T> implements JSClassStub<T> {
  public JSClassStubImpl(final T psi, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(psi, parent, elementType);
  }

  public JSClassStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T createPsi() {
    // The casts are needed because ActionScriptClassImpl takes a JSClassStub<JSClass> while this
    // stub is typed by T; the built element is cast back to T.
    return (T)new ActionScriptClassImpl((JSClassStub<JSClass>)this, getStubType());
  }

  /**
   * Classes are known by their qualified names everywhere, so every index for those gets them.
   */
  @Override
  protected boolean doIndexQualifiedName() {
    return true;
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // Only stubs that StubTreeUtil reports as coming from the global namespace go into the global
    // qualified-name index.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
