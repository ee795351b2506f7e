package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6NamedImportsStub;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The braces of an import with the specifiers in them.
 */
public interface ES6NamedImports extends JSElement, StubBasedPsiElement<ES6NamedImportsStub> {
  /**
   * An empty array, not null, for import {} from "m".
   */
  @NotNull
  ES6ImportSpecifier[] getSpecifiers();
}
