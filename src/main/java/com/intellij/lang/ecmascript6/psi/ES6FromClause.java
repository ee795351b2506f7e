/*
 * Exposes the possibly null module text of a from clause and resolves it to a never-null
 * collection of elements; the clause can be read from a stub.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The module of an import or export: from "module".
 */
public interface ES6FromClause extends JSElement, StubBasedPsiElement<ES6FromClauseStub> {
  @Nullable
  String getReferenceText();

  @NotNull
  Collection<PsiElement> resolveReferencedElements();
}
