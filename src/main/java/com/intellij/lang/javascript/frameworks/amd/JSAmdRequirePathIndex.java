/*
 * Declares a string-keyed stub index over JSImplicitElementProvider elements, shared through the
 * KEY constant that getKey returns.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

public class JSAmdRequirePathIndex extends StringStubIndexExtension<JSImplicitElementProvider> {
  public static final StubIndexKey<String, JSImplicitElementProvider> KEY = StubIndexKey.createIndexKey("amd.requirePaths.index");

  @NotNull
  public StubIndexKey<String, JSImplicitElementProvider> getKey() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Raising this number makes the platform rebuild the stored index.
    return 2;
  }
}
