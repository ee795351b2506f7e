/*
 * Stub for function declarations, always typed FUNCTION_DECLARATION whether built from PSI or read
 * from a stream. Its three overrides narrow indexing. It never goes into the qualified-name index.
 * Its qualified name is indexed only for top-level container members, and it enters the global
 * qualified-name index only when it comes from the global namespace.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSFunctionStubImpl extends JSFunctionStubBaseImpl<JSFunction> implements JSFunctionStub<JSFunction> {
  public JSFunctionStubImpl(final JSFunction psi, StubElement parent) {
    super(psi, parent, JSStubElementTypes.FUNCTION_DECLARATION);
  }

  public JSFunctionStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.FUNCTION_DECLARATION);
  }

  public JSFunction createPsi() {
    return new JSFunctionImpl<>(this, JSStubElementTypes.FUNCTION_DECLARATION);
  }

  @Override
  protected boolean doIndexForQualifiedNameIndex() {
    // Function declarations are kept out of the qualified-name index in every case.
    return false;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Limits qualified-name indexing to declarations that are members of a top-level container, as
    // judged from this stub.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
