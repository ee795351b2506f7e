/*
 * Integer-keyed stub index from the hash of a global declaration's qualified name to its elements.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.stubs.IntStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Declarations of the global namespace by the hash of their qualified name.
 */
public class JSGlobalQualifiedElementIndex extends IntStubIndexExtension<JSQualifiedNamedElement> {
  /**
   * The keys are hashes, so two names can share a key; compare the qualified names of the elements
   * found.
   */
  public static final StubIndexKey<Integer, JSQualifiedNamedElement> KEY = StubIndexKey.createIndexKey("js.global.qualified.elements");

  /**
   * Returns the shared constant so registration and lookups meet in one index.
   */
  @NotNull
  @Override
  public StubIndexKey<Integer, JSQualifiedNamedElement> getKey() {
    return KEY;
  }
}
