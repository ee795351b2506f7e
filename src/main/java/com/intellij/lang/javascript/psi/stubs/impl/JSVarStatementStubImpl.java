/*
 * Stores a variable statement's var keyword in a stub, packed as a nullable enum into the flags
 * managed by JSStubBase. The PSI constructor reads the keyword from the statement and writes it as
 * a flag. The stream constructor leaves restoring the flags to the base class, and getVarKeyword
 * decodes the keyword from them. createPsi wraps the stub in a JSVarStatementImpl, and index adds
 * nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.NullableEnumStructureElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSVarStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVarStatementStubImpl extends JSStubBase<JSVarStatement> implements JSVarStatementStub {
  /**
   * The nullable enum element lets a statement without a keyword come back as null rather than as
   * some enum constant.
   */
  private static final NullableEnumStructureElement<JSVarStatement.VarKeyword> VAR_KEYWORD_FLAG = new NullableEnumStructureElement<>(JSVarStatement.VarKeyword.class);
  /**
   * getFlagsStructure returns this layout, so readFlag and writeFlag on VAR_KEYWORD_FLAG resolve
   * against it.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(VAR_KEYWORD_FLAG);

  public JSVarStatementStubImpl(JSVarStatement psi,
                                StubElement parent,
                                @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
    final JSVarStatement.VarKeyword varKeyword = psi.getVarKeyword();
    // The keyword is only ever written here; the other constructors rely on the base class or
    // write nothing for it.
    writeFlag(VAR_KEYWORD_FLAG, varKeyword);
  }

  public JSVarStatementStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  public JSVarStatementStubImpl(StubElement parentStub, @NotNull IStubElementType elementType) {
    super(parentStub, elementType);
  }

  @Override
  public JSVarStatement createPsi() {
    return new JSVarStatementImpl(this);
  }

  /**
   * Adds nothing to the index sink for a var statement.
   */
  public void index(IndexSink sink) {
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  @Nullable
  public JSVarStatement.VarKeyword getVarKeyword() {
    return readFlag(VAR_KEYWORD_FLAG);
  }
}
