/*
 * Declares the tree element of a bracketed metadata attribute backed by a stub, whose name=value
 * pairs can be read all at once or looked up by name.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript attribute in brackets, like [Bindable] or [Event(name="change")].
 */
public interface JSAttribute extends JSNamedElement, StubBasedPsiElement<JSAttributeStub> {
  JSAttribute[] EMPTY_ARRAY = new JSAttribute[0];
  /**
   * Returns the shared empty array for a count of zero, so empty results allocate nothing.
   */
  ArrayFactory<JSAttribute> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSAttribute[count];

  @NotNull
  JSAttributeNameValuePair[] getValues();

  @Nullable
  JSAttributeNameValuePair getValueByName(@Nullable String name);
}
