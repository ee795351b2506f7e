package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A name an import or an export binds to the default or to the namespace of a module.
 */
public interface ES6ImportedExportedDefaultBinding extends JSQualifiedNamedElement, ES6ImportExportDeclarationPart {
  /**
   * The elements the binding stands for in the module it comes from.
   */
  @NotNull
  Collection<PsiElement> findReferencedElements();

  /**
   * Whether the binding is the namespace of the module: * as name.
   */
  boolean isNamespaceImport();
}
