package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A name in TypeScript that is no expression, like A.B of import x = A.B; or of a namespace.
 */
public interface TypeScriptEntityName extends JSReferenceExpression, StubBasedPsiElement<TypeScriptEntityNameStub> {
  /**
   * Narrowed: the qualifier of an entity name is an entity name too, e.g. A of A.B, and null for
   * the leftmost part.
   */
  @Override
  @Nullable
  TypeScriptEntityName getQualifier();
}
