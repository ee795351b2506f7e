package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of the from clause of an import or export; it keeps the module text.
 */
public interface ES6FromClauseStub extends JSStubElement<ES6FromClause> {
  /**
   * The module text as written; null when the clause has none.
   */
  @Nullable
  String getReferenceText();
}
