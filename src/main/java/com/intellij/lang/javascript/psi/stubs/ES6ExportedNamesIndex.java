/*
 * String-keyed stub index from each exported name to the elements that export it.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Exported symbols by their names.
 */
public class ES6ExportedNamesIndex extends StringStubIndexExtension<JSElement> {
  /**
   * Callers query the index through this key, and the id string names the index.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.es6.exported.names");

  /**
   * Returning the shared constant ties the platform's registration and every lookup to one index.
   */
  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
