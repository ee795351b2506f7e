package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Classes, interfaces and the like that are declared inside a function, by their names.
 */
public class TypeScriptLocalClassIndex extends StringStubIndexExtension<JSQualifiedNamedElement> {
  /**
   * Keys are plain names; local declarations in different functions may share one, so callers must
   * pick by scope.
   */
  public static final StubIndexKey<String, JSQualifiedNamedElement> KEY = StubIndexKey.createIndexKey("ts.local.class");

  @NotNull
  @Override
  public StubIndexKey<String, JSQualifiedNamedElement> getKey() {
    return KEY;
  }
}
