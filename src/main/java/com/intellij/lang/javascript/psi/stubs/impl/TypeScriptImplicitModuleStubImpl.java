package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitModuleImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of the module a file with top-level imports or exports forms on its own.
 */
public class TypeScriptImplicitModuleStubImpl extends JSQualifiedObjectStubBase<TypeScriptImplicitModule> implements TypeScriptImplicitModuleStub {
  /**
   * The element type is fixed to IMPLICIT_MODULE; the stream constructor and createPsi use the
   * same one.
   */
  public TypeScriptImplicitModuleStubImpl(final TypeScriptImplicitModule psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.IMPLICIT_MODULE);
  }

  /**
   * Reads only the base qualified-object data; no fields of its own. index does not call super, so
   * the base indexing never runs for this stub.
   */
  public TypeScriptImplicitModuleStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.IMPLICIT_MODULE);
  }

  @Override
  public TypeScriptImplicitModule createPsi() {
    return new TypeScriptImplicitModuleImpl(this);
  }

  /**
   * The file module is found through its file, not by a name.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
