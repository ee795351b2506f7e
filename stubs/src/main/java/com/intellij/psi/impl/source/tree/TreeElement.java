// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the syntax tree, linked to its parent and its siblings.
 */
public abstract class TreeElement extends UserDataHolderBase implements ASTNode, Cloneable {
  private final IElementType myType;
  CompositeElement myParent;
  TreeElement myNextSibling;
  TreeElement myPrevSibling;
  private Map<Key<?>, Object> myCopyableData;
  private PsiManager myRemovedFrom;

  protected TreeElement(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  @NotNull
  public IElementType getElementType() {
    return myType;
  }

  @Override
  public CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public TreeElement getTreeNext() {
    return myNextSibling;
  }

  @Override
  public TreeElement getTreePrev() {
    return myPrevSibling;
  }

  @Override
  public int getStartOffset() {
    int offset = 0;
    for (TreeElement element = this; element.myParent != null; element = element.myParent) {
      offset += element.getStartOffsetInParent();
    }
    return offset;
  }

  public int getStartOffsetInParent() {
    if (myParent == null) return 0;
    int offset = 0;
    for (TreeElement prev = myPrevSibling; prev != null; prev = prev.myPrevSibling) {
      offset += prev.getTextLength();
    }
    return offset;
  }

  @Override
  public TextRange getTextRange() {
    int start = getStartOffset();
    return new TextRange(start, start + getTextLength());
  }

  @Override
  @NotNull
  public CharSequence getChars() {
    return getText();
  }

  @Override
  public boolean textContains(char c) {
    return getText().indexOf(c) >= 0;
  }

  public boolean textMatches(@NotNull CharSequence text) {
    return getText().contentEquals(text);
  }

  @Override
  @Nullable
  public <T> T getCopyableUserData(@NotNull Key<T> key) {
    @SuppressWarnings("unchecked") T value = myCopyableData == null ? null : (T)myCopyableData.get(key);
    return value;
  }

  @Override
  public <T> void putCopyableUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) {
      if (myCopyableData != null) myCopyableData.remove(key);
    }
    else {
      if (myCopyableData == null) myCopyableData = new HashMap<>();
      myCopyableData.put(key, value);
    }
  }

  /**
   * When the element is not of the requested class, this stub returns null; the real node asserts
   * that the class matches and logs an error instead.
   */
  @Override
  public <T extends PsiElement> T getPsi(@NotNull Class<T> clazz) {
    PsiElement psi = getPsi();
    return clazz.isInstance(psi) ? clazz.cast(psi) : null;
  }

  @Override
  @NotNull
  public Object clone() {
    TreeElement clone = (TreeElement)super.clone();
    clone.myParent = null;
    clone.myNextSibling = null;
    clone.myPrevSibling = null;
    if (myCopyableData != null) clone.myCopyableData = new HashMap<>(myCopyableData);
    return clone;
  }

  @Override
  @NotNull
  public ASTNode copyElement() {
    return (ASTNode)clone();
  }

  /** The root of this node's tree when it is a file's root, or null. */
  @Nullable
  public FileElement getFileElement() {
    TreeElement element = this;
    while (element.myParent != null) element = element.myParent;
    return element instanceof FileElement ? (FileElement)element : null;
  }

  /** The manager of the file that holds the node, or, for a node taken out of its file, of the file it was in. */
  public PsiManager getManager() {
    TreeElement root = this;
    while (root.myParent != null) root = root.myParent;
    PsiElement psi = root instanceof FileElement ? root.getPsi() : null;
    return psi instanceof PsiFile ? ((PsiFile)psi).getManager() : root.myRemovedFrom;
  }

  public abstract void acceptTree(@NotNull TreeElementVisitor visitor);

  /** Detaches this node from its parent and siblings; it keeps the manager of the tree it was in. */
  public void rawRemove() {
    CompositeElement parent = myParent;
    if (parent != null) {
      myRemovedFrom = getManager();
      if (parent.myFirstChild == this) parent.myFirstChild = myNextSibling;
      if (parent.myLastChild == this) parent.myLastChild = myPrevSibling;
    }
    if (myPrevSibling != null) myPrevSibling.myNextSibling = myNextSibling;
    if (myNextSibling != null) myNextSibling.myPrevSibling = myPrevSibling;
    myParent = null;
    myNextSibling = null;
    myPrevSibling = null;
    if (parent != null) parent.subtreeChanged();
  }

  /** Puts the node in this node's place. */
  public void rawReplaceWithList(@NotNull TreeElement newElement) {
    CompositeElement parent = myParent;
    if (parent == null) return;
    TreeElement next = myNextSibling;
    rawRemove();
    parent.rawAddChildBefore(newElement, next);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myType + ")";
  }
}
