/*
 * Models a namespace import or export clause whose name is the last identifier token among its
 * children. findNameIdentifier scans the children backwards from the end. getName,
 * getNameIdentifier and setName all build on that lookup, so they always see the same token.
 * Renaming swaps that token in place for a newly created ES6 identifier node and leaves the rest
 * of the clause as it was.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceImportExport;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6NamespaceExportImpl extends JSElementImpl implements ES6NamespaceImportExport {
  public ES6NamespaceExportImpl(IElementType type) {
    super(type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6NamespaceImportExport(this);
    }
    else {
      // Visitors outside the JS hierarchy fall back to the inherited dispatch.
      super.accept(visitor);
    }
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Override
  public String getName() {
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameIdentifier = findNameIdentifier();
    // With no identifier there is nothing to replace, so the call changes nothing and still
    // returns this element.
    if (nameIdentifier != null) {
      final ASTNode newNameIdentifier =
        JSChangeUtil.createNameIdentifier(getProject(), name, JavaScriptSupportLoader.ECMA_SCRIPT_6);
      nameIdentifier.getTreeParent().replaceChild(nameIdentifier, newNameIdentifier);
    }
    return this;
  }

  public static ASTNode findNameIdentifier(@NotNull ASTNode namespaceExportNode) {
    ASTNode prev = namespaceExportNode.getLastChildNode();
    // Walks backwards until it finds an ES6 identifier token, so a trailing alias such as ns in "*
    // as ns" is found before anything earlier. It returns null when no child qualifies, including
    // when there are no children.
    while (prev != null && !JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET.contains(prev.getElementType())) {
      prev = prev.getTreePrev();
    }
    return prev;
  }
}
