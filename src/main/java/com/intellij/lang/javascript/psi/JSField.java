/*
 * A field is a variable that may be optional. By default it is neither internal nor optional and
 * carries no enum constant value.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;

import org.jetbrains.annotations.Nullable;

public interface JSField extends JSVariable, JSOptionalOwner {
  JSField[] EMPTY_ARRAY = new JSField[0];

  default boolean isInternal() {
    return false;
  }

  @Nullable
  default EnumConstantValue getConstantValue() {
    return null;
  }

  default boolean isOptional() {
    return false;
  }
}
