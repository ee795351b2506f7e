package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a name-value pair of an attribute.
 */
public interface JSAttributeNameValuePairStub extends JSStubElement<JSAttributeNameValuePair>, NamedStub<JSAttributeNameValuePair> {
  /**
   * The name comes from NamedStub; this value may be null and must be checked.
   */
  @Nullable
  String getValue();
}
