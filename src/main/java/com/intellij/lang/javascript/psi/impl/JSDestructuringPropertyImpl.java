/*
 * Concrete destructuring property that finds its name token through the base class scan, renames
 * that key in place, and can separately rename the element it binds. isRest prefers the stub flag
 * and otherwise uses the base check on the first child token.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringPropertyStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringPropertyImpl extends JSDestructuringPropertyBase<JSDestructuringProperty, JSDestructuringPropertyStubImpl>
                                         implements JSNamedElement {

  public JSDestructuringPropertyImpl(ASTNode node) {
    super(node);
  }

  public JSDestructuringPropertyImpl(final JSDestructuringPropertyStubImpl stub) {
    super(stub, JSStubElementTypes.DESTRUCTURING_PROPERTY);
  }

  @Nullable
  @Override
  protected String getNameTextImpl() {
    PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getNode() : null;
  }

  /**
   * Swaps the key token for a freshly created name node in the same parent. When no identifier
   * exists, such as a computed key, the call does nothing. It returns this element, not the new
   * node.
   */
  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = findNameIdentifier();
    if (nameNode == null) return this;

    ASTNode propertyNode = JSChangeUtil.createPropertyNameWithContext(name, nameNode);
    ASTNode treeParent = nameNode.getTreeParent();
    treeParent.replaceChild(nameNode, propertyNode);
    return this;
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    return getNameIdentifierForPropertyOrNestedElement();
  }

  /**
   * Renames only the bound element, and only when it is a named element. The property key that
   * setName changes is left as it is.
   */
  @NotNull
  @Override
  public JSDestructuringProperty setDestructuringElementName(@NotNull String newName) {
    JSInitializerOwner destructuringElement = getDestructuringElement();
    JSNamedElement namedElement = destructuringElement instanceof JSNamedElement ? (JSNamedElement)destructuringElement : null;
    if (namedElement != null) {
      namedElement.setName(newName);
    }
    return this;
  }

  @Override
  public boolean isRest() {
    // The stub flag is read first to avoid loading the tree; without a stub the base class's
    // first-token check decides.
    final JSDestructuringPropertyStubImpl stub = getGreenStub();
    return stub != null ? stub.isRest() : super.isRest();
  }
}
