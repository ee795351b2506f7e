package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;

import org.jetbrains.annotations.Nullable;

/**
 * The module a file of declarations forms when it has no module declaration of its own.
 */
public interface TypeScriptImplicitModule extends TypeScriptModule<TypeScriptImplicitModuleStub> {
  /**
   * The module this implicit one stands for, or null if there is none.
   */
  @Nullable
  TypeScriptModule<?> getRealModule();
}
