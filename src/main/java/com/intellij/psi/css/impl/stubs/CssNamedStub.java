package com.intellij.psi.css.impl.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of an element known by a name: a selector suffix, a declared property, an attribute.
 */
public class CssNamedStub extends CssStub {
  /**
   * May be null when the element has no name. The stub types carry it through writeName and
   * readNameString.
   */
  @Nullable private final String myName;

  public CssNamedStub(@Nullable StubElement parent, @NotNull IStubElementType elementType, @Nullable String name) {
    super(parent, elementType);
    myName = name;
  }

  @Nullable
  public String getName() {
    return myName;
  }
}
