/*
 * Types the import specifier's declaration and alias as their import forms and offers a shared
 * empty array for empty results.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface ES6ImportSpecifier extends ES6ImportExportSpecifier, StubBasedPsiElement<ES6ImportSpecifierStub> {
  ES6ImportSpecifier[] EMPTY_ARRAY = new ES6ImportSpecifier[0];
  /**
   * Count zero returns the shared EMPTY_ARRAY, so empty results allocate nothing; count 3
   * allocates a new array of three.
   */
  ArrayFactory<ES6ImportSpecifier> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new ES6ImportSpecifier[count];

  @Override
  @Nullable
  ES6ImportDeclaration getDeclaration();

  @Override
  @Nullable
  ES6ImportSpecifierAlias getAlias();
}
