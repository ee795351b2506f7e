/*
 * Registers an integer-keyed stub index of JS elements. A qualified name must be turned into the
 * same int both when indexing and when looking up. Different names can share one int, so callers
 * may need to check the name.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.IntStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Symbols by the hash of their qualified name, local namespaces included.
 */
public class JSSymbolQualifiedNamesIndex extends IntStubIndexExtension<JSElement> {
  public static final StubIndexKey<Integer, JSElement> KEY = StubIndexKey.createIndexKey("js.symbol.qualified.names");

  @NotNull
  @Override
  public StubIndexKey<Integer, JSElement> getKey() {
    return KEY;
  }
}
