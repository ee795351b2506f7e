/*
 * Base for stub-backed named JavaScript PSI elements whose name is the first IDENTIFIER token
 * among the node's direct children. Reading the name prefers the stub, so it works without loading
 * the tree. Renaming edits the AST by swapping that identifier node for a newly created one.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamedElementImpl<T extends NamedStub<?> & JSStubElement<?>>
    extends JSStubElementImpl<T> implements JSPsiNamedElementBase, JSNamedElement, StubBasedPsiElement<T> {
  public JSNamedElementImpl(final ASTNode node) {
    super(node);
  }

  public JSNamedElementImpl(T stub, final IStubElementType type) {
    super(stub, type);
  }

  /**
   * Looks only at direct children of this node, so an identifier nested deeper is not found.
   * Returns null when no such child exists.
   */
  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSTokenTypes.IDENTIFIER);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getPsi():null;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = findNameIdentifier();

    // Renaming does nothing when there is no identifier or when the new name equals the current
    // text. It returns this in every case.
    if (nameNode!=null && !name.equals(nameNode.getText())) {
      // The replacement node is created from the new name with the old identifier node as context,
      // and then takes that node's place under the same parent.
      final ASTNode nameElement = JSChangeUtil.createPropertyNameWithContext(name, nameNode);

      nameNode.getTreeParent().replaceChild(nameNode, nameElement);
      return this;
    }
    return this;
  }

  @Override
  public String getName() {
    // A green stub, when present, answers without touching the AST. Otherwise the name is the text
    // of the first direct IDENTIFIER child, or null if there is none.
    final T stub = getGreenStub();
    if (stub != null) return stub.getName();

    final ASTNode identifierNode = getNode().findChildByType(JSTokenTypes.IDENTIFIER);
    return identifierNode != null ? identifierNode.getText() : null;
  }

}
