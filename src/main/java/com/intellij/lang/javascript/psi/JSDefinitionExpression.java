/*
 * Declares an assignment target as a stub-based element that is at once an expression, a qualified
 * named initializer owner and an implicit element provider, with a nullable expression, a comment
 * type and a declaration flag.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * The target of an assignment: a name given a value.
 */
public interface JSDefinitionExpression extends JSExpression, JSInitializerOwner, JSQualifiedNamedElement, JSImplicitElementProvider, StubBasedPsiElement<JSDefinitionExpressionStub> {
  @Nullable
  JSExpression getExpression();

  @Nullable
  JSType getTypeFromComment();

  boolean isDeclaration();
}
