package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an attribute list: access, modifiers and namespace of the declaration it belongs to.
 */
public interface JSAttributeListStub extends JSStubElement<JSAttributeList> {
  /**
   * The namespace as stored and its resolved form are read separately, and either may be null.
   */
  @Nullable
  String getNamespace();

  @Nullable
  String getResolvedNamespace();

  /**
   * Never null, so callers need no default of their own.
   */
  @NotNull
  JSAttributeList.AccessType getAccessType();

  boolean hasModifier(@NotNull JSAttributeList.ModifierType modifier);

  boolean hasConditionalCompilerVariable();
}
