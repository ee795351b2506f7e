/*
 * Describes a property inside a type body, built from a stub: it has a qualified name, modifiers,
 * a declared type, a possibly computed name, an optional mark and a const status, and also serves
 * as a property signature of a record type.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptPropertySignature extends TypeScriptTypeMember, JSRecordType.PropertySignature, JSQualifiedNamedElement, JSAttributeListOwner, JSTypeDeclarationOwner, JSComputedPropertyNameOwner, JSOptionalOwner, JSConstStatusOwner, JSPsiElementBase, StubBasedPsiElement<TypeScriptPropertySignatureStub> {
  /**
   * Narrows the access type so that it is never null.
   */
  @Override
  @NotNull
  JSAttributeList.AccessType getAccessType();

  /**
   * The written type of the property, or null when none is given.
   */
  @Nullable
  TypeScriptType getTypeDeclaration();
}
