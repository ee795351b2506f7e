/*
 * Stores the referenced name of an export specifier and whether it is a default export. The name
 * is a field that serialize writes and the stream constructor reads back. The default marker is a
 * flag in this class's own flags structure, set once from the PSI and read by isDefault with
 * readFlag. Neither value is indexed.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierStub;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a specifier of an export clause; it keeps the name of the exported symbol.
 */
public class ES6ExportSpecifierStubImpl extends JSStubBase<ES6ExportSpecifier> implements ES6ExportSpecifierStub {
  private static final BooleanStructureElement IS_DEFAULT_FLAG = new BooleanStructureElement();
  /**
   * This is the only flag in the structure. getFlagsStructure hands the structure to the base so
   * writeFlag and readFlag can locate the flag.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_DEFAULT_FLAG);

  @Nullable private final StringRef myReferencedName;

  public ES6ExportSpecifierStubImpl(final ES6ExportSpecifier psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORT_SPECIFIER);
    myReferencedName = StringRef.fromString(psi.getReferenceName());
    // serialize below writes only the name, not this flag. Whether the flag survives storage
    // therefore depends on the base class's flag handling.
    writeFlag(IS_DEFAULT_FLAG, psi.isDefault());
  }

  public ES6ExportSpecifierStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.EXPORT_SPECIFIER);
    // The read order matches serialize: base data first, then the name.
    myReferencedName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myReferencedName, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public ES6ExportSpecifier createPsi() {
    return new ES6ExportSpecifierImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getReferencedName() {
    return StringRef.toString(myReferencedName);
  }

  @Override
  public boolean isDefault() {
    return readFlag(IS_DEFAULT_FLAG);
  }
}
