/*
 * Stub for an interface, fixed to TYPESCRIPT_INTERFACE. It is indexed through its qualified-object
 * base and as a local class, and it narrows which qualified-name indexes see it.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an interface.
 */
public class TypeScriptInterfaceStubImpl extends JSQualifiedObjectStubBase<TypeScriptInterface> implements TypeScriptInterfaceStub {
  public TypeScriptInterfaceStubImpl(final TypeScriptInterface psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  public TypeScriptInterfaceStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  @Override
  public TypeScriptInterface createPsi() {
    return new TypeScriptInterfaceImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // Base indexing runs first, and indexLocalClass then adds the local-class entries on top;
    // dropping either call loses one kind of entry.
    super.index(sink);
    JSStubIndexingUtils.indexLocalClass(this, sink);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // The qualified name is indexed only for members that sit directly in a top-level container.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // The interface enters the global qualified-name index only when the stub tree places it in
    // the global namespace.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
