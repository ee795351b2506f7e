/*
 * String-keyed stub index from a short name to the globally visible symbols of that name.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Symbols that are visible globally, by their short names.
 */
public class JSGlobalSymbolIndex extends StringStubIndexExtension<JSElement> {
  /**
   * Lookups use this key, and the id string keeps this index apart from the non-global symbol
   * index.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.global.symbol");

  /**
   * Returns the shared constant so registration and lookups meet in one index.
   */
  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
