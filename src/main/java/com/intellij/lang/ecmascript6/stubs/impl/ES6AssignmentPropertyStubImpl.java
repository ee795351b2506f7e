/*
 * Keeps the stub of a property in an object destructuring assignment. It reuses the property stub
 * storage of ES6PropertyStubImpl and only fixes the element type and the PSI class the stub turns
 * back into.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.psi.impl.ES6AssignmentPropertyImpl;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a property of an object destructuring assignment.
 */
public class ES6AssignmentPropertyStubImpl extends ES6PropertyStubImpl {
  /**
   * When built from PSI, the element type is always ASSIGNMENT_PROPERTY. The stream constructor
   * instead takes whatever type the caller reads with.
   */
  public ES6AssignmentPropertyStubImpl(final ES6AssignmentProperty psi, final StubElement parent) {
    super(psi, parent, ES6ElementTypes.ASSIGNMENT_PROPERTY);
  }

  public ES6AssignmentPropertyStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final JSPropertyElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public JSProperty createPsi() {
    return new ES6AssignmentPropertyImpl(this);
  }
}
