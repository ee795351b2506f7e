/*
 * Registers a string-keyed stub index of JS elements whose keys are short symbol names; every use
 * of the index goes through KEY.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * All indexed symbols by their short names.
 */
public class JSSymbolIndex2 extends StringStubIndexExtension<JSElement> {
  /**
   * getKey hands back this one constant, so every lookup addresses the same index.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.symbol.index2");

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
