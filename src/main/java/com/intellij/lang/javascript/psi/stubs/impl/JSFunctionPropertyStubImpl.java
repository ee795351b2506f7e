/*
 * Stub for functions declared as object properties, using FUNCTION_PROPERTY unless a caller
 * supplies another element type. Both export queries always return false. The stub enters the
 * global symbol index only when its namespace is a CommonJS export namespace. createPsi builds PSI
 * with the element type this stub was created with.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSFunctionPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionPropertyStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionPropertyStubImpl<PsiT extends JSFunctionProperty> extends JSFunctionStubBaseImpl<PsiT> implements JSFunctionPropertyStub<PsiT> {

  public JSFunctionPropertyStubImpl(final PsiT psi, StubElement parent) {
    // Convenience constructor for building from PSI with the default FUNCTION_PROPERTY type.
    this(psi, parent, JSElementTypes.FUNCTION_PROPERTY);
  }

  public JSFunctionPropertyStubImpl(final PsiT psi, StubElement parent, @NotNull JSStubElementType<?, PsiT> type) {
    super(psi, parent, type);
  }

  public JSFunctionPropertyStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    this(dataStream, parentStub, JSElementTypes.FUNCTION_PROPERTY);
  }

  public JSFunctionPropertyStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull JSStubElementType<?, PsiT> type) throws IOException {
    super(dataStream, parentStub, type);
  }

  protected boolean doIndexGlobalSymbol() {
    // Decides global symbol indexing from the stub's stored namespace alone, so a property outside
    // a CommonJS export namespace is left out of that index.
    return CommonJSUtil.isExportNamespace(getJSNamespace());
  }

  public boolean isExported() {
    // Fixed answer for every function property stub, independent of the stored data.
    return false;
  }

  @Override
  public boolean isExportedWithDefault() {
    return false;
  }

  /**
   * Builds PSI with the element type this stub was created with.
   */
  public PsiT createPsi() {
    return (PsiT)new JSFunctionPropertyImpl(this, getStubType());
  }

}
