package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/**
 * An import or an export declaration, which may name the module it imports from.
 */
public interface ES6ImportExportDeclaration extends JSElement {
  @Nullable
  ES6FromClause getFromClause();
}
