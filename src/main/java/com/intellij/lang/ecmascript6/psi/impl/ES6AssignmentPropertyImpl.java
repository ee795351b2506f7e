/*
 * Models a property whose name is a reference-expression child and whose initializer is the first
 * expression after an '=' token. Both the name lookup and the initializer lookup read the tree on
 * every call.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.stubs.impl.ES6AssignmentPropertyStubImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6AssignmentPropertyImpl extends JSPropertyImpl implements ES6AssignmentProperty {
  public ES6AssignmentPropertyImpl(final ASTNode node) {
    super(node);
  }

  public ES6AssignmentPropertyImpl(final ES6AssignmentPropertyStubImpl stub) {
    super(stub);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JS visitors get the dedicated visit method; any other visitor falls back to the inherited
    // handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6AssignmentProperty(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public PsiElement getNameIdentifier() {
    // The name is the first reference-expression child, not an identifier token; it is null when
    // there is none.
    return findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Override
  public ASTNode findNameIdentifier() {
    final PsiElement identifier = getNameIdentifier();
    // Returns null when no name child exists.
    return identifier != null ? identifier.getNode() : null;
  }

  @Nullable
  @Override
  public JSExpression getInitializer() {
    final ASTNode node = getNode();
    final ASTNode eqNode = node.findChildByType(JSTokenTypes.EQ);
    // Without '=' there is no initializer, so the expression search is skipped.
    if (eqNode == null) {
      return null;
    }
    // The search starts at the '=' node, so an expression before it is never taken as the
    // initializer; for `a = 1`, the reference `a` is passed over and `1` is returned.
    final ASTNode expr = node.findChildByType(JSElementTypes.EXPRESSIONS, eqNode);
    return expr != null ? (JSExpression)expr.getPsi() : null;
  }

  @Override
  public boolean hasInitializer() {
    // This redoes the full lookup in getInitializer on each call.
    return getInitializer() != null;
  }
}
