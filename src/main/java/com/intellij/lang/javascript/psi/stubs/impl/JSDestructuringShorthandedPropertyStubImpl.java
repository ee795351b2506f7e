/*
 * Stub for a shorthand destructuring property that stores a rest flag on top of
 * JSNamedObjectStubBase's flags and recreates a JSDestructuringShorthandedPropertyImpl with the
 * fixed DESTRUCTURING_SHORTHANDED_PROPERTY type. The rest flag is taken from the PSI in one
 * constructor and comes back with the base class's stored flags in the other. getFlagsStructure
 * returns the extended layout that both use.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.impl.JSDestructuringShorthandedPropertyImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSDestructuringShorthandedPropertyStubImpl extends JSNamedObjectStubBase<JSDestructuringShorthandedProperty> {

  private final static BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();

  /**
   * IS_REST_FLAG follows the parent's flags; it is a separate BooleanStructureElement from the one
   * in JSDestructuringPropertyStubImpl, though both classes build the same shape.
   */
  protected final static FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE,
                                                                             IS_REST_FLAG);

  public JSDestructuringShorthandedPropertyStubImpl(JSDestructuringShorthandedProperty propertyElement, StubElement parent) {
    super(propertyElement, parent, JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY);
    writeFlag(IS_REST_FLAG, propertyElement.isRest());
  }

  public JSDestructuringShorthandedPropertyStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY);
  }


  @Override
  public JSDestructuringShorthandedProperty createPsi() {
    // Unlike JSDestructuringPropertyImpl, this PSI constructor also takes the element type, and it
    // gets the same constant the stub constructors use.
    return new JSDestructuringShorthandedPropertyImpl(this, JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY);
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
    objects[0] = "com/intellij/lang/javascript/psi/stubs/impl/JSDestructuringShorthandedPropertyStubImpl";
    objects[1] = "getFlagsStructure";
    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", objects));
  }
}
