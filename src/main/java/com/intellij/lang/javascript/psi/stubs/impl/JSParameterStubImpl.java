/*
 * A stub for a function parameter that adds three boolean marks to the variable stub's flags:
 * rest, optional, and rest according to the type decorator. The constructor built from PSI sets
 * all three. The reading constructor reads nothing more, because the flags are restored with the
 * base data, and the getters simply read the flags back.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a function parameter: the variable data plus the optional mark and whether the
 * parameter takes the rest of the arguments (written with "..." or declared so by its function).
 */
public class JSParameterStubImpl extends JSVariableStubBaseImpl<JSParameter> implements JSParameterStub {
  private static final BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_TYPE_REST_FLAG = new BooleanStructureElement();
  /**
   * This layout builds on the variable stub's flag layout and adds the three marks, so the flags
   * inherited from the variable stub keep working.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSVariableStubBaseImpl.FLAGS_STRUCTURE, IS_REST_FLAG, IS_OPTIONAL_FLAG, IS_TYPE_REST_FLAG);

  public JSParameterStubImpl(final JSParameter psi, final StubElement parent, @NotNull final JSStubElementType<?, JSParameter> elementType) {
    super(psi, parent, elementType);
    // The rest mark comes from the parameter itself, while the type-rest mark below comes from its
    // type decorator, so the two can differ.
    writeFlag(IS_REST_FLAG, psi.isRest());
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
    // The decorator is asked during stub building, so its rest answer is fixed into the stub at
    // that point.
    writeFlag(IS_TYPE_REST_FLAG, psi.getTypeDecorator().isRest());
  }

  public JSParameterStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // There is nothing extra to read, because all three marks are restored with the base flags.
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Returning the extended layout is what makes the three extra flags readable and writable.
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSParameter createPsi() {
    return new JSParameterImpl(this);
  }

  /**
   * Parameters are local to their function and are not symbols of the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public boolean isRest() {
    // Each getter reads its flag back, whichever constructor built the stub.
    return readFlag(IS_REST_FLAG);
  }

  @Override
  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }

  @Override
  public boolean isTypeRest() {
    // This is the decorator's rest answer that was stored when the stub was built.
    return readFlag(IS_TYPE_REST_FLAG);
  }
}
