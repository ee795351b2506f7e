/*
 * Stub of a Flow module declaration. It reuses the TypeScript module stub, fixes the element type
 * to FlowJSElementTypes.MODULE in both constructors, and creates FlowJSModuleImpl as its PSI.
 */
package com.intellij.lang.flow;

import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptModuleStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a Flow "declare module" declaration.
 */
public class FlowJSModuleStubImpl extends TypeScriptModuleStubImpl {
  public FlowJSModuleStubImpl(final TypeScriptModule psi, final StubElement parent) {
    super(psi, parent, FlowJSElementTypes.MODULE);
  }

  public FlowJSModuleStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, FlowJSElementTypes.MODULE);
  }

  @Override
  public TypeScriptModule createPsi() {
    return new FlowJSModuleImpl(this);
  }
}
