/*
 * A stub-backed TypeScript type with a never-null array of member types and two flags telling
 * union from intersection.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptUnionOrIntersectionType extends TypeScriptType, StubBasedPsiElement<TypeScriptUnionOrIntersectionTypeStub> {
  @NotNull
  TypeScriptType[] getTypes();

  boolean isUnionType();

  boolean isIntersectionType();
}
