/*
 * Binds the shared default-binding implementation to the export form: it is built from a parsed
 * node or from a stub typed as EXPORTED_DEFAULT_BINDING. Its declaration is the enclosing one only
 * when that is an export declaration.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedExportedDefaultBindingStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code a} of {@code export a from "m"}: the default export of the module re-exported under a
 * name.
 */
public class ES6ExportedDefaultBindingImpl extends ES6ImportedExportedDefaultBindingImpl<ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding>>
  implements ES6ExportedDefaultBinding {

  public ES6ExportedDefaultBindingImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * The stub path fixes the element type to the exported default binding.
   */
  public ES6ExportedDefaultBindingImpl(@NotNull final ES6ImportedExportedDefaultBindingStub<ES6ExportedDefaultBinding> stub) {
    super(stub, ES6ElementTypes.EXPORTED_DEFAULT_BINDING);
  }

  @Override
  @Nullable
  public ES6ExportDeclaration getDeclaration() {
    // An import declaration, or no declaration at all, gives null rather than a failed cast.
    final ES6ImportExportDeclaration declaration = super.getDeclaration();
    return declaration instanceof ES6ExportDeclaration ? (ES6ExportDeclaration)declaration : null;
  }
}
