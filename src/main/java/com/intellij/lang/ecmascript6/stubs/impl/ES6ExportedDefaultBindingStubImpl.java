/*
 * Stub of the default binding of a re-export, stored only with the JSQualifiedObjectStubBase data.
 * It implements ES6ImportedExportedDefaultBindingStub parameterised with
 * ES6ExportedDefaultBinding. Both constructors fix the element type to EXPORTED_DEFAULT_BINDING.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportedDefaultBindingImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedExportedDefaultBindingStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of the default binding of a re-export ("export a from ..."), proposed for the next
 * version of the language.
 */
public class ES6ExportedDefaultBindingStubImpl extends JSQualifiedObjectStubBase<ES6ExportedDefaultBinding>
  implements ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding> {
  public ES6ExportedDefaultBindingStubImpl(final ES6ExportedDefaultBinding psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORTED_DEFAULT_BINDING);
  }

  public ES6ExportedDefaultBindingStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.EXPORTED_DEFAULT_BINDING);
  }

  @Override
  public ES6ExportedDefaultBinding createPsi() {
    // Wraps this stub in ES6ExportedDefaultBindingImpl. No field is needed here because this class
    // adds no stored data of its own.
    return new ES6ExportedDefaultBindingImpl(this);
  }
}
