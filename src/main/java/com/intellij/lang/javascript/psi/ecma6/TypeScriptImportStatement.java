/*
 * Describes an import alias statement that can be built from a stub: it refers either to an
 * external module by a require string or to an internal name such as A.B, and
 * findReferencedElements yields what that target resolves to.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * import name = require("module"); or import name = A.B;
 */
public interface TypeScriptImportStatement extends JSQualifiedNamedElement, JSAttributeListOwner, JSStatement, StubBasedPsiElement<TypeScriptImportStatementStub> {
  /**
   * Set for the require form; null when the statement uses a dotted name instead.
   */
  @Nullable
  TypeScriptExternalModuleReference getExternalModuleReference();

  /**
   * Set for the dotted-name form; null when the statement uses require instead.
   */
  @Nullable
  TypeScriptEntityName getInternalModuleReference();

  /**
   * Never null; an empty collection means the target resolves to nothing.
   */
  @NotNull
  Collection<PsiElement> findReferencedElements();
}
