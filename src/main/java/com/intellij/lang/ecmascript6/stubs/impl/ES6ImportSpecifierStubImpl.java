/*
 * Stores two things for one import specifier so the stub index can answer queries without parsing
 * the file: the exported name it refers to and whether it is a default import. One constructor
 * copies both from the PSI element. The other rebuilds the stub from a stream. serialize writes
 * the base stub data first and then the name, and the reading constructor reads them back in that
 * same order, base first. createPsi turns the stub back into an ES6ImportSpecifierImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub;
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
 * Stub of a specifier of an import clause; it keeps the name the module exports.
 */
public class ES6ImportSpecifierStubImpl extends JSStubBase<ES6ImportSpecifier> implements ES6ImportSpecifierStub {
  /**
   * A flag layout with this single boolean; getFlagsStructure hands it to the base, so writeFlag
   * and readFlag find the bit for IS_DEFAULT_FLAG.
   */
  private static final BooleanStructureElement IS_DEFAULT_FLAG = new BooleanStructureElement();
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_DEFAULT_FLAG);

  /**
   * Null when the specifier had no reference name; getReferencedName then returns null as well.
   */
  @Nullable private final StringRef myReferencedName;

  public ES6ImportSpecifierStubImpl(final ES6ImportSpecifier psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.IMPORT_SPECIFIER);
    myReferencedName = StringRef.fromString(psi.getReferenceName());
    writeFlag(IS_DEFAULT_FLAG, psi.isDefault());
  }

  public ES6ImportSpecifierStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.IMPORT_SPECIFIER);
    // The read must mirror writeString in serialize, or every later field in the stream is read at
    // the wrong position.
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
  public ES6ImportSpecifier createPsi() {
    return new ES6ImportSpecifierImpl(this);
  }

  /**
   * Specifiers add no entries to any index.
   */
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
