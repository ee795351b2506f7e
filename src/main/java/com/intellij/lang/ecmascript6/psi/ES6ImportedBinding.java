/*
 * Types the default or namespace binding of an import, whose declaration is an import declaration,
 * and offers a shared empty array.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedBindingStub;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.Nullable;

public interface ES6ImportedBinding extends ES6ImportedExportedDefaultBinding, StubBasedPsiElement<ES6ImportedBindingStub> {
  ES6ImportedBinding[] EMPTY_ARRAY = new ES6ImportedBinding[0];
  /**
   * Count zero reuses EMPTY_ARRAY instead of allocating; any positive count allocates a new array
   * of that size.
   */
  ArrayFactory<ES6ImportedBinding> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new ES6ImportedBinding[count];

  @Override
  @Nullable
  ES6ImportDeclaration getDeclaration();
}
