package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/**
 * The part of a declaration that names what is imported or exported.
 */
public interface ES6ImportExportDeclarationPart extends JSElement {
  /**
   * The enclosing import or export statement, or null when the part is not inside one.
   */
  @Nullable
  ES6ImportExportDeclaration getDeclaration();

  /**
   * The name that the part declares in the module it stands in.
   */
  @Nullable
  String getDeclaredName();
}
