/*
 * Records in the stub whether an export declaration exports everything, as a single flag with no
 * extra fields. The PSI constructor sets the flag from isExportAll. serialize is not overridden,
 * so only what the base class writes is stored, and isExportAll reads the flag back from the flags
 * structure.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDeclarationImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an export declaration; the specifiers and the from clause are its children.
 */
public class ES6ExportDeclarationStubImpl extends JSStubBase<ES6ExportDeclaration> implements ES6ExportDeclarationStub {
  private static final BooleanStructureElement IS_EXPORT_ALL_FLAG = new BooleanStructureElement();
  /**
   * This structure holds only this one flag and is built on no parent structure, unlike the class
   * stub, which extends inherited flags.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_EXPORT_ALL_FLAG);

  public ES6ExportDeclarationStubImpl(final ES6ExportDeclaration psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORT_DECLARATION);
    // The flag is set once here from the PSI. The stream constructor below reads no field of its
    // own and leaves the flag to the base class handling.
    writeFlag(IS_EXPORT_ALL_FLAG, psi.isExportAll());
  }

  public ES6ExportDeclarationStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.EXPORT_DECLARATION);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public ES6ExportDeclaration createPsi() {
    return new ES6ExportDeclarationImpl(this);
  }

  /**
   * Empty, so export declarations add no index entries of their own.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public boolean isExportAll() {
    return readFlag(IS_EXPORT_ALL_FLAG);
  }
}
