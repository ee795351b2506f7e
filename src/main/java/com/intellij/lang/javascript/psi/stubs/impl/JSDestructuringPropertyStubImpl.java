/*
 * Stub for a named property inside a destructuring pattern that adds one rest flag to the flags of
 * JSNamedObjectStubBase and recreates a JSDestructuringPropertyImpl. The PSI constructor writes
 * the flag from isRest, and the stream constructor leaves it to the base class's flag reading.
 * getFlagsStructure returns the extended layout, so both paths agree on where the flag lives.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSDestructuringPropertyStubImpl extends JSNamedObjectStubBase<JSDestructuringProperty> {

  private final static BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();

  /**
   * Parent flags first, then IS_REST_FLAG; this is the layout getFlagsStructure hands to the base
   * class.
   */
  protected final static FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE,
                                                                             IS_REST_FLAG);

  public JSDestructuringPropertyStubImpl(JSDestructuringProperty propertyElement, StubElement parent) {
    super(propertyElement, parent, JSStubElementTypes.DESTRUCTURING_PROPERTY);
    // Written after the base constructor has set up the named-object data; isRest reads this same
    // flag back.
    writeFlag(IS_REST_FLAG, propertyElement.isRest());
  }

  public JSDestructuringPropertyStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_PROPERTY);
  }

  @Override
  public JSDestructuringProperty createPsi() {
    return new JSDestructuringPropertyImpl(this);
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    FlagsStructure flagsStructure = FLAGS_STRUCTURE;
    if (flagsStructure == null) {
      reportNull(0);
    }
    return flagsStructure;
  }

  public boolean isRest() {
    return readFlag(IS_REST_FLAG);
  }

  private static void reportNull(int index) {
    Object[] objects = new Object[2];
    objects[0] = "com/intellij/lang/javascript/psi/stubs/impl/JSDestructuringPropertyStubImpl";
    objects[1] = "getFlagsStructure";
    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", objects));
  }
}
