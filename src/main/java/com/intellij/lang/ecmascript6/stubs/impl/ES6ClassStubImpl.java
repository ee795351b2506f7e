package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ES6 class declaration.
 */
public class ES6ClassStubImpl extends JSQualifiedObjectStubBase<ES6Class> implements ES6ClassStub {
  public ES6ClassStubImpl(final ES6Class psi, final StubElement parent, @NotNull final JSStubElementType<?, ES6Class> elementType) {
    super(psi, parent, elementType);
  }

  public ES6ClassStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6Class createPsi() {
    return new ES6ClassImpl(this, (ES6ClassElementType)getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    JSStubIndexingUtils.indexLocalClass(this, sink);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
