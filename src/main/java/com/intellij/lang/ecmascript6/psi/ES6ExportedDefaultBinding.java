/*
 * Narrows the shared default or namespace binding to its export form, stored with the shared
 * binding stub typed by this interface.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedExportedDefaultBindingStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface ES6ExportedDefaultBinding extends ES6ImportedExportedDefaultBinding, StubBasedPsiElement<ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding>> {
  /**
   * The enclosing declaration is typed as an export declaration, or null.
   */
  @Override
  @Nullable
  ES6ExportDeclaration getDeclaration();
}
