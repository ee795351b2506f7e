/*
 * Stub for ActionScript attribute lists. It keeps no state of its own and forwards every
 * constructor to JSAttributeListStubImpl, which holds the namespace, access and modifier data. Its
 * own contribution is the PSI it produces, an ActionScriptAttributeListImpl, so attribute lists
 * rebuilt from stubs come back as ActionScript elements.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptAttributeListImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ActionScriptAttributeListStubImpl extends JSAttributeListStubImpl {
  public ActionScriptAttributeListStubImpl(JSAttributeList clazz, StubElement parent, @NotNull final IStubElementType elementType) {
    super(clazz, parent, elementType);
  }

  public ActionScriptAttributeListStubImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  /**
   * Builds a stub straight from values rather than from a PSI element or a stream, with the
   * element type fixed to ACTION_SCRIPT_ATTRIBUTE_LIST instead of passed in.
   */
  public ActionScriptAttributeListStubImpl(final StubElement parentStub,
                                           final String namespace,
                                           final String resolvedNamespace,
                                           final JSAttributeList.AccessType accessType, final JSAttributeList.ModifierType... modifiers) {
    super(parentStub, namespace, resolvedNamespace, accessType, JSStubElementTypes.ACTION_SCRIPT_ATTRIBUTE_LIST, modifiers);
  }

  public JSAttributeList createPsi() {
    return new ActionScriptAttributeListImpl(this, JSStubElementTypes.ACTION_SCRIPT_ATTRIBUTE_LIST);
  }
}
