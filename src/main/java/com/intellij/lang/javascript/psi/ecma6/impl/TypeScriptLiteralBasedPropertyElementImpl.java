/*
 * Implicit property element created for a name on behalf of an owning literal element. Equivalence
 * compares the name and the provider, and setName returns a new element instead of changing this
 * one.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralBasedPropertyElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptLiteralBasedPropertyElementImpl extends JSLocalImplicitElementImpl implements TypeScriptLiteralBasedPropertyElement {

  /**
   * Stored here in addition to the superclass so that equivalence can compare names directly.
   */
  @NotNull
  private final String myName;

  public TypeScriptLiteralBasedPropertyElementImpl(@NotNull String name, @NotNull PsiElement literalOwner) {
    super(name, null, literalOwner, null);
    myName = name;
  }

  @Override
  public boolean isEquivalentTo(PsiElement another) {
    if (!(another instanceof TypeScriptLiteralBasedPropertyElementImpl)) {
      return false;
    }
    TypeScriptLiteralBasedPropertyElementImpl other = (TypeScriptLiteralBasedPropertyElementImpl)another;
    // Two separate instances with the same name and provider count as the same element.
    return Objects.equals(myName, other.myName) && Objects.equals(myProvider, other.myProvider);
  }

  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    // Renaming builds a new element with the same provider, and this object keeps its old name.
    assert myProvider != null;

    return new TypeScriptLiteralBasedPropertyElementImpl(name, myProvider);
  }
}
