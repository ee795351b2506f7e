package com.intellij.psi.css.impl.stubs;

import com.intellij.psi.css.CssElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a stylesheet element that keeps nothing but its place in the stub tree.
 */
public class CssStub extends StubBase<CssElement> {
  /**
   * Has no fields, so element types using this stub write and read nothing for it.
   */
  public CssStub(@Nullable StubElement parent, @NotNull IStubElementType elementType) {
    super(parent, elementType);
  }
}
