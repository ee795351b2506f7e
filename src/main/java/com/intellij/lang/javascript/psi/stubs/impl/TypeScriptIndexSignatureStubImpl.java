/*
 * Stub for an index signature that has no data of its own beyond its base. Both constructors pass
 * INDEX_SIGNATURE, and createPsi rebuilds the element with that same type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptIndexSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an index signature of a type; the key and value types are its children.
 */
public class TypeScriptIndexSignatureStubImpl extends JSStubBase<TypeScriptIndexSignature> implements TypeScriptIndexSignatureStub {
  public TypeScriptIndexSignatureStubImpl(final TypeScriptIndexSignature psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.INDEX_SIGNATURE);
  }

  /**
   * The stream holds nothing of this class's own, since there is no serialize override, so reading
   * stops at the base data.
   */
  public TypeScriptIndexSignatureStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.INDEX_SIGNATURE);
  }

  @Override
  public TypeScriptIndexSignature createPsi() {
    return new TypeScriptIndexSignatureImpl(this, TypeScriptElementTypes.INDEX_SIGNATURE);
  }

  /**
   * Empty and without a super call, so index signatures never reach any index.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
