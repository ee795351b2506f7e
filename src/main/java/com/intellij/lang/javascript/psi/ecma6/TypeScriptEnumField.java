/*
 * A member of a TypeScript enum, whose constant value is never null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptEnumField extends TypeScriptField {
  /**
   * Narrows the field's constant value to a non-null enum value.
   */
  @Override
  @NotNull
  EnumConstantValue getConstantValue();

  @Nullable
  TypeScriptEnum getOwner();
}
