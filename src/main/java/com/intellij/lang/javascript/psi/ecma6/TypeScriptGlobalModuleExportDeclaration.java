/*
 * Describes an export as namespace declaration that can be built from a stub, has a qualified name
 * and yields the modules it makes global.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptGlobalModuleExportDeclarationStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * export as namespace Name;
 */
public interface TypeScriptGlobalModuleExportDeclaration extends JSNamedElement, JSQualifiedNamedElement, StubBasedPsiElement<TypeScriptGlobalModuleExportDeclarationStub> {
  /**
   * Never null; an empty collection means no module was found.
   */
  @NotNull
  Collection<PsiElement> getModules();
}
