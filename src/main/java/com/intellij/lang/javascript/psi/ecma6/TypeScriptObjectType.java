/*
 * Describes an object type, built from a stub, listing its members.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptObjectType extends TypeScriptType, StubBasedPsiElement<TypeScriptObjectTypeStub> {
  @NotNull
  TypeScriptTypeMember[] getTypeMembers();

  /**
   * Never null; empty when the type declares no index signatures.
   */
  @NotNull
  TypeScriptIndexSignature[] getIndexSignatures();
}
