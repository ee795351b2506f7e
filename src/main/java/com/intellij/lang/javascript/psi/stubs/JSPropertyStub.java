package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a property of an object literal.
 */
public interface JSPropertyStub extends JSQualifiedStub<JSProperty>, JSImplicitElementProviderStub<JSProperty>, JSTypeOwnerStub<JSProperty> {
  /**
   * The name the initializer refers to when it is a plain name; otherwise null.
   */
  @Nullable
  String getInitializerReference();
}
