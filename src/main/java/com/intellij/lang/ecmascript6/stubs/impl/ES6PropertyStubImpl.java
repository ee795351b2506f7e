/*
 * Stub of an ES6 object-literal property. It adds one shorthand bit to the flags of a plain
 * JavaScript property stub. Built from PSI, the stub records the bit. Read from a stream, it
 * relies on the base to restore the flag bits, and isShorthanded reads the bit back. Public
 * constructors fix the element type to ES6ElementTypes.PROPERTY, and protected ones let subclasses
 * pass another JSPropertyElementType.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6PropertyImpl;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.stubs.impl.JSPropertyStubImpl;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a property of an ES6 object literal; it also keeps whether the property is written in
 * shorthand form ({a}).
 */
public class ES6PropertyStubImpl extends JSPropertyStubImpl {
  private static final BooleanStructureElement IS_SHORTHANDED_FLAG = new BooleanStructureElement();
  /**
   * Combines the inherited layout with the shorthand bit, and getFlagsStructure returns this
   * combined layout. writeFlag and readFlag therefore cover both the JSProperty flags and
   * IS_SHORTHANDED_FLAG.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSPropertyStubImpl.FLAGS_STRUCTURE, IS_SHORTHANDED_FLAG);

  public ES6PropertyStubImpl(final JSProperty psi, final StubElement parent) {
    this(psi, parent, ES6ElementTypes.PROPERTY);
  }

  protected ES6PropertyStubImpl(final JSProperty psi, final StubElement parent, @NotNull final JSPropertyElementType elementType) {
    super(psi, parent, elementType);
    // A JSProperty that is not an ES6Property is stored as not shorthand, so the instanceof test
    // also guards the cast.
    writeFlag(IS_SHORTHANDED_FLAG, psi instanceof ES6Property && ((ES6Property)psi).isShorthanded());
  }

  public ES6PropertyStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    this(dataStream, parent, ES6ElementTypes.PROPERTY);
  }

  /**
   * No flag is written here; isShorthanded reads whatever flag bits the base restored from the
   * stream.
   */
  protected ES6PropertyStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final JSPropertyElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSProperty createPsi() {
    return new ES6PropertyImpl(this);
  }

  public boolean isShorthanded() {
    return readFlag(IS_SHORTHANDED_FLAG);
  }
}
