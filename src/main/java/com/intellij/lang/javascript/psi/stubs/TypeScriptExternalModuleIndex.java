package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Ambient external modules by kind: "reg" for a plain name, "pat" for a wildcard pattern, "aug" for an augmentation.
 */
public class TypeScriptExternalModuleIndex extends StringStubIndexExtension<TypeScriptModule> {
  /**
   * Keys are only the three kind strings, so a lookup yields every module of that kind; filter by
   * name afterwards.
   */
  public static final StubIndexKey<String, TypeScriptModule> KEY = StubIndexKey.createIndexKey("ts.external.module");

  @NotNull
  @Override
  public StubIndexKey<String, TypeScriptModule> getKey() {
    return KEY;
  }
}
