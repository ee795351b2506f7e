package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an enum member, with its constant value when it is known.
 */
public interface TypeScriptEnumFieldStub extends JSVariableStub<JSVariable> {
  /**
   * Never null, even when the value is unknown; check the returned value itself.
   */
  @NotNull
  EnumConstantValue getConstantValue();
}
