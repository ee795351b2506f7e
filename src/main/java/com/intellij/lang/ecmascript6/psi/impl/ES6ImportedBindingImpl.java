package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedBindingStub;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default or namespace binding of an import: {@code a} of {@code import a from "m"} or
 * {@code ns} of {@code import * as ns from "m"}.
 */
public class ES6ImportedBindingImpl extends ES6ImportedExportedDefaultBindingImpl<ES6ImportedBindingStub> implements ES6ImportedBinding {
  public ES6ImportedBindingImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public ES6ImportedBindingImpl(@NotNull final ES6ImportedBindingStub stub) {
    // Built from a stub, with IMPORTED_BINDING as its element type, so no tree is needed.
    super(stub, ES6ElementTypes.IMPORTED_BINDING);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ImportedBinding(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public ES6ImportDeclaration getDeclaration() {
    final ES6ImportExportDeclaration declaration = super.getDeclaration();
    // Null when the nearest enclosing statement is not an import.
    return declaration instanceof ES6ImportDeclaration ? (ES6ImportDeclaration)declaration : null;
  }

  /**
   * The bindings and the named imports of a declaration are separated by commas; the comma of the
   * binding goes with it.
   */
  @Override
  public void delete() {
    // The binding and the braces are siblings under the import, so the comma between them goes
    // too: import a, {b} from "m" becomes import {b} from "m". This method does not delete the
    // statement itself.
    JSChangeUtil.removeRangeWithRemovalOfCommas(
      this, PsiTreeUtil.getChildrenOfAnyType(getParent(), ES6ImportedBinding.class, ES6NamedImports.class).toArray(PsiElement.EMPTY_ARRAY));
  }
}
