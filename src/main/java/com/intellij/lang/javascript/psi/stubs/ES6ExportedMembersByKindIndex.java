package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Exported symbols by the kind of export: "exp" for a named export, "def" for a default export.
 */
public class ES6ExportedMembersByKindIndex extends StringStubIndexExtension<JSElement> {
  /**
   * Keys are kind strings, not symbol names: look up "exp" for named exports and "def" for default
   * exports.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.es6.exported.kind");

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
