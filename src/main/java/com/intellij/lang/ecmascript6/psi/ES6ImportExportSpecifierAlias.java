package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * The name after as in an import or export specifier.
 */
public interface ES6ImportExportSpecifierAlias extends JSQualifiedNamedElement {
  /**
   * The element the alias renames, or null when nothing is found.
   */
  @Nullable
  PsiElement findAliasedElement();

  /**
   * The specifier that holds this alias, or null.
   */
  @Nullable
  ES6ImportExportSpecifier findSpecifierElement();
}
