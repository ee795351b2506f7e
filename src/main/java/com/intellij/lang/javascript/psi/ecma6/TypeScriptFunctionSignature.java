/*
 * A method signature inside a type body, joining a function signature, a type member and a
 * property signature of a record type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptFunctionSignature extends TypeScriptFunction, JSFunctionSignature, TypeScriptTypeMember, JSRecordType.PropertySignature {
  /**
   * Narrows the access type so that it is never null.
   */
  @Override
  @NotNull
  JSAttributeList.AccessType getAccessType();
}
