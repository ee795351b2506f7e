package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Symbols by the qualified name of the namespace they are declared in; the global namespace is the empty string.
 */
public class JSNamespaceMembersIndex extends StringStubIndexExtension<JSElement> {
  /**
   * Use the empty string to list global members; a namespace is keyed by its full qualified name.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.namespace.members");

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
