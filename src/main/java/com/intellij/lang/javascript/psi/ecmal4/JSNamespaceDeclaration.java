/*
 * Declares a stub-based namespace declaration with a qualified name and an attribute list,
 * exposing its initial value as a nullable string.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceDeclarationStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSNamespaceDeclaration extends JSQualifiedNamedElement, JSAttributeListOwner, JSStatement, StubBasedPsiElement<JSNamespaceDeclarationStub> {
  @Nullable
  String getInitialValueString();
}
