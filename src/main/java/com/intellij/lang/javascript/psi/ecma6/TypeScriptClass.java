/*
 * Describes a TypeScript class: its own constructors, the constructors reached through its bases,
 * and the parameters that also declare fields.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptClass extends TypeScriptInterfaceClass<TypeScriptClassStub> {
  /**
   * Never null; an empty collection stands for no indirect constructors.
   */
  @NotNull
  Collection<JSFunction> getIndirectSuperConstructors();

  @NotNull
  TypeScriptFunction[] getConstructors();

  /**
   * Finds a constructor parameter that declares a field by the given name, returning null when
   * none matches.
   */
  @Nullable
  JSParameter findFieldParameterByName(@NotNull String name);
}
