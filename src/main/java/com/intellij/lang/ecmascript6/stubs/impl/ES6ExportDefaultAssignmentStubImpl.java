/*
 * Keeps the name an "export default" refers to and records it in ES6DefaultAssignmentModuleIndex.
 * The name comes from the PSI's getInitializerReference at creation. serialize writes it after the
 * base data, and the stream constructor reads it back at the same point. index reads it through
 * getExpressionAsIdentifier.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDefaultAssignmentImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an "export default" assignment. It keeps the exported name when the expression is a
 * plain reference, and puts the assignment into the index of default exports under that name.
 */
public class ES6ExportDefaultAssignmentStubImpl extends JSStubBase<ES6ExportDefaultAssignment> implements ES6ExportDefaultAssignmentStub {
  /**
   * Nullable. When it is null, index writes no key, so such an assignment cannot be found through
   * the default assignment index.
   */
  @Nullable private final StringRef myExpressionAsIdentifier;

  public ES6ExportDefaultAssignmentStubImpl(final ES6ExportDefaultAssignment psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    myExpressionAsIdentifier = StringRef.fromString(psi.getInitializerReference());
  }

  public ES6ExportDefaultAssignmentStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    // Must read exactly what serialize writes with writeString, at the same point after the base
    // data.
    myExpressionAsIdentifier = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myExpressionAsIdentifier, dataStream);
  }

  @Override
  public ES6ExportDefaultAssignment createPsi() {
    return new ES6ExportDefaultAssignmentImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    final String name = getExpressionAsIdentifier();
    // Example: a stored name "foo" adds one occurrence with key "foo", while a missing name adds
    // nothing.
    if (name != null) sink.occurrence(ES6DefaultAssignmentModuleIndex.KEY, name);
  }

  @Override
  @Nullable
  public String getExpressionAsIdentifier() {
    return StringRef.toString(myExpressionAsIdentifier);
  }
}
