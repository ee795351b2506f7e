/*
 * Stub for a field of a TypeScript class that holds only the variable data of its base. The two
 * constructors build it from a parsed field or from a stored stream, and createPsi turns it back
 * into a field element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a field of a TypeScript class.
 */
public class TypeScriptFieldStubImpl extends JSVariableStubBaseImpl<JSVariable> implements JSVariableStub<JSVariable> {
  public TypeScriptFieldStubImpl(final TypeScriptFieldImpl psi, final StubElement parent, @NotNull final JSStubElementType<?, JSVariable> elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptFieldStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSVariable createPsi() {
    // The unchecked cast narrows the stored element type to the one TypeScriptFieldImpl takes; the
    // PSI constructor already asks for a JSStubElementType over JSVariable.
    return new TypeScriptFieldImpl(this, (JSStubElementType<JSVariableStub<JSVariable>, JSVariable>)getStubType());
  }
}
