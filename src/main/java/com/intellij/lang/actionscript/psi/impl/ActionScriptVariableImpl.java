/*
 * Implements ActionScript variable declarations, also usable as class fields, built from a syntax
 * node or a stub. Navigation redirects to the matching field of the class's navigation target when
 * it differs, and renaming a package-level variable also updates its file name. Qualified-name
 * detection and the type element follow the same stub-first and declaration-based approach as
 * functions.
 */
package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.actionscript.psi.stubs.impl.ActionScriptVariableStubImpl;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class ActionScriptVariableImpl extends JSVariableImpl<ActionScriptVariableStubImpl, ActionScriptVariableImpl> implements JSField {

  public ActionScriptVariableImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptVariableImpl(final ActionScriptVariableStubImpl stub) {
    super(stub, ActionScriptElementTypes.VARIABLE);
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    // The grandparent is expected to be the enclosing class or package, one level above the
    // declaration holding this variable.
    PsiElement classOrPackage = getParent().getParent();

    if (classOrPackage instanceof JSClass) {
        final PsiElement originalClass = classOrPackage.getNavigationElement();
        // When the class navigates to another element, the same-named field there is used, falling
        // back to this variable if none exists.
        if (originalClass != classOrPackage) {
            JSField field = ((JSClass) originalClass).findFieldByName(getName());
            field = field != null? field:this;
            return field;

        }
    }
    // Variables outside a redirecting class use the general top-level navigation lookup.
    return JSPsiImplUtils.findTopLevelNavigatableElement(this);
  }

    @Override
    public PsiElement setName(@NotNull String s) throws IncorrectOperationException {
        // The old name must be read before the rename, since afterwards getName returns the new
        // one.
        String oldName = this.getName();
        PsiElement toReturn = super.setName(s);
        // Only variables directly inside a package statement have their file renamed along with
        // them.
        if(getParent().getParent() instanceof JSPackageStatement) {
            ActionScriptPsiImplUtil.updateFileName(this, s, oldName);
        }
        return toReturn;
    }

    public boolean hasQualifiedName() {
    ActionScriptVariableStubImpl stub = getStub();
    if (stub != null) {
      return stub.hasQualifiedName();
    }

    final PsiElement identifier = getNameIdentifier();
    // The name counts as qualified only when it is a reference with a qualifier, e.g. a.b.x has
    // qualifier a.b; a plain identifier gives false.
    return identifier instanceof JSReferenceExpression && ((JSReferenceExpression)identifier).getQualifier() != null;
  }

  @Override
  public PsiElement getTypeElement() {
    // The type element is taken from the declaration's own type annotation.
    return ActionScriptPsiImplUtil.getTypeElementFromDeclaration(this);
  }
}
