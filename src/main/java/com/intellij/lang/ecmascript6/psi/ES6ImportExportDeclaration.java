package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSStatement;

import org.jetbrains.annotations.Nullable;

/**
 * An import or an export declaration, a statement that may name the module it imports from.
 */
public interface ES6ImportExportDeclaration extends JSStatement {
  /**
   * Null for a statement without from, such as export {a}.
   */
  @Nullable
  ES6FromClause getFromClause();
}
