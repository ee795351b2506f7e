package com.intellij.lang.javascript.psi.stubs;

import org.jetbrains.annotations.NotNull;

/**
 * An implicit element that can be stored in a stub: its whole state is its structure.
 */
public interface JSIndexableImplicitElement extends JSImplicitElement {
  /**
   * Its whole state is this structure, so serializing the structure stores the element.
   */
  @NotNull
  JSImplicitElementStructure getStructure();
}
