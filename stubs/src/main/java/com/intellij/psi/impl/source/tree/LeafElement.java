// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A token: a node with text and no children.
 */
public abstract class LeafElement extends TreeElement {
  private CharSequence myText;

  protected LeafElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  @NotNull
  public String getText() {
    return myText.toString();
  }

  @Override
  @NotNull
  public CharSequence getChars() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public boolean textContains(char c) {
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == c) return true;
    }
    return false;
  }

  /** Puts a new leaf of the same type with the given text in this leaf's place, and returns it. */
  @NotNull
  public LeafElement replaceWithText(@NotNull String newText) {
    // This stub copies no user data to the new leaf and sends no change event. IntelliJ copies the
    // user data and does the swap through the parent's replaceChild.
    LeafElement newLeaf = ASTFactory.leaf(getElementType(), newText);
    rawReplaceWithList(newLeaf);
    return newLeaf;
  }

  /** Changes this leaf's own text. */
  public void rawReplaceWithText(@NotNull String newText) {
    // This stub changes this leaf's own text in place, so the same object stays in the tree.
    // IntelliJ's rawReplaceWithText instead puts a new leaf of the same type in this one's place.
    myText = newText;
    CompositeElement parent = getTreeParent();
    if (parent != null) parent.subtreeChanged();
  }

  @Override
  public PsiElement getPsi() {
    return this instanceof PsiElement ? (PsiElement)this : null;
  }

  @Override
  @Nullable
  public ASTNode findLeafElementAt(int offset) {
    return offset >= 0 && offset < getTextLength() ? this : null;
  }

  @Override
  public ASTNode getFirstChildNode() {
    return null;
  }

  @Override
  public ASTNode getLastChildNode() {
    return null;
  }

  @Override
  @NotNull
  public ASTNode[] getChildren(@Nullable TokenSet filter) {
    return EMPTY_ARRAY;
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void addLeaf(@NotNull IElementType leafType, @NotNull CharSequence leafText, @Nullable ASTNode anchorBefore) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void replaceAllChildrenToChildrenOf(@NotNull ASTNode anotherParent) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    throw new UnsupportedOperationException("A leaf has no children: " + this);
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull IElementType type) {
    return null;
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull IElementType type, @Nullable ASTNode anchor) {
    return null;
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull TokenSet typesSet) {
    return null;
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull TokenSet typesSet, @Nullable ASTNode anchor) {
    return null;
  }

  @Override
  public void acceptTree(@NotNull TreeElementVisitor visitor) {
    visitor.visitLeaf(this);
  }

  @Override
  public String toString() {
    return "Leaf:" + getElementType() + "('" + getText() + "')";
  }
}
