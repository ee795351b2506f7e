/*
 * Keeps two forms of a computed property name's expression in the stub, one as a property name and
 * one as a reference name, so both are available without the PSI. Both are copied from the PSI at
 * creation. serialize writes them in that order, and the stream constructor reads them back in the
 * same order. The stub adds nothing to any index.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.impl.ES6ComputedNameImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a computed property name; it keeps the name as a property ("foo" for ['foo']) and as a
 * reference (a.b for [a.b]) when the expression allows it.
 */
public class ES6ComputedNameStubImpl extends JSStubBase<ES6ComputedName> implements ES6ComputedNameStub {
  @Nullable private final StringRef myExpressionAsPropertyName;
  @Nullable private final StringRef myExpressionAsReferenceName;

  public ES6ComputedNameStubImpl(final ES6ComputedName psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myExpressionAsPropertyName = StringRef.fromString(psi.getExpressionAsPropertyName());
    myExpressionAsReferenceName = StringRef.fromString(psi.getExpressionAsReferenceName());
  }

  public ES6ComputedNameStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Reads must follow the write order in serialize, with the property name first. Swapping
    // either side would give each field the other's value after a reload.
    myExpressionAsPropertyName = dataStream.readName();
    myExpressionAsReferenceName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myExpressionAsPropertyName, dataStream);
    writeString(myExpressionAsReferenceName, dataStream);
  }

  @Override
  public ES6ComputedName createPsi() {
    return new ES6ComputedNameImpl(this);
  }

  /**
   * Left empty, so a computed name stub contributes no index keys of its own.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getExpressionAsPropertyName() {
    // Both getters turn the stored StringRef back into a String, so callers see the same nullable
    // value the PSI gave at creation.
    return StringRef.toString(myExpressionAsPropertyName);
  }

  @Override
  @Nullable
  public String getExpressionAsReferenceName() {
    return StringRef.toString(myExpressionAsReferenceName);
  }
}
