/*
 * Stub for a destructuring element that stores, as one boolean flag, whether the PSI element has
 * its own initializer, and rebuilds a JSDestructuringElementImpl from the stub. Subclasses build
 * on FLAGS_STRUCTURE and override getFlagsStructure, so their own flags sit in one layout with
 * this one.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringElementImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSDestructuringElementStubImpl<PsiT extends JSDestructuringElement> extends JSStubBase<PsiT> {

  private final static BooleanStructureElement HAS_OWN_INITIALIZER_FLAG = new BooleanStructureElement();
  /**
   * Protected so subclass layouts can start from it; JSDestructuringParameterStubImpl lists it
   * first and then adds its own flags.
   */
  protected final static FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(HAS_OWN_INITIALIZER_FLAG);

  public JSDestructuringElementStubImpl(PsiT psiElement, StubElement parent, JSStubElementType<?, ?> elementType) {
    super(psiElement, parent, elementType);
    // Only the PSI-building constructor sets this flag; the stream constructor gets it back
    // through the base class, and hasOwnInitializer reads it.
    writeFlag(HAS_OWN_INITIALIZER_FLAG, psiElement.hasOwnInitializer());
  }

  public JSDestructuringElementStubImpl(StubInputStream dataStream, StubElement parentStub, JSStubElementType<?, ?> elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  /**
   * The cast is unchecked because the created element is always a JSDestructuringElementImpl,
   * whatever PsiT is; JSDestructuringParameterStubImpl overrides this method to build its own
   * type.
   */
  @Override
  public PsiT createPsi() {
    //noinspection unchecked
    return (PsiT)new JSDestructuringElementImpl<>(this, getStubType());
  }

  public void index(IndexSink sink) {
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    FlagsStructure flagsStructure = FLAGS_STRUCTURE;
    if (flagsStructure == null) {
      reportNull(0);
    }
    return flagsStructure;
  }

  public boolean hasOwnInitializer() {
    return readFlag(HAS_OWN_INITIALIZER_FLAG);
  }

  private static void reportNull(int index) {
    Object[] objects = new Object[2];
    objects[0] = "com/intellij/lang/javascript/psi/stubs/impl/JSDestructuringElementStubImpl";
    objects[1] = "getFlagsStructure";
    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", objects));
  }
}
