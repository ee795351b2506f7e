/*
 * A call signature inside a type body, which is a TypeScript function, a type member and a call
 * signature of a record type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptCallSignature extends TypeScriptFunction, TypeScriptTypeMember, JSRecordType.CallSignature {
  /**
   * Redeclares the return type from its parents, keeping it nullable.
   */
  @Override
  @Nullable
  JSType getReturnType();
}
