/*
 * Stub of a Flow function declaration, built on the shared function stub base. createPsi yields a
 * FlowJSFunctionImpl with the stub's element type. Three overrides steer indexing: the function is
 * kept out of the plain qualified-name index, and its qualified name is indexed only when it is a
 * member of a top-level container. It enters the global qualified-name index only when it belongs
 * to the global namespace.
 */
package com.intellij.lang.flow;

import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunction;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubBaseImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a Flow function declaration.
 */
public class FlowJSFunctionStubImpl extends JSFunctionStubBaseImpl<FlowJSFunction> implements FlowJSFunctionStub {
  public FlowJSFunctionStubImpl(final FlowJSFunction psi, final StubElement parent, @NotNull final JSStubElementType<?, FlowJSFunction> elementType) {
    super(psi, parent, elementType);
  }

  public FlowJSFunctionStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public FlowJSFunction createPsi() {
    return new FlowJSFunctionImpl(this, getStubType());
  }

  /**
   * A constant false, so Flow functions never enter the qualified-name index.
   */
  @Override
  protected boolean doIndexForQualifiedNameIndex() {
    return false;
  }

  /**
   * Inner functions, which are not top-level container members, get no indexed qualified name.
   */
  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  /**
   * The decision depends on where the stub sits in the stub tree.
   */
  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
