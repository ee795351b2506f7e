package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Declarations of languages other than plain JavaScript by their short names.
 */
public class JSNameIndex extends StringStubIndexExtension<JSElement> {
  /**
   * Keyed by short name, so results can span namespaces; filter by qualified name when that
   * matters.
   */
  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("js.name");

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }
}
