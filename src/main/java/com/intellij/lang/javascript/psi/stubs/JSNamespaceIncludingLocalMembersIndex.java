/*
 * String-keyed stub index from a namespace's qualified name to its symbols, counting local
 * namespaces as well.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Symbols by the qualified name of their namespace, local namespaces included.
 */
public class JSNamespaceIncludingLocalMembersIndex extends StringStubIndexExtension<JSElement> {
  /**
   * The distinct id string keeps these entries apart from the index that holds only non-local
   * namespace members.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.namespace.including.local.members");

  /**
   * Returns the shared constant so registration and lookups meet in one index.
   */
  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
