// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A node with child nodes. Its element is made on first request by the parser definition of its
 * type's language (or of its file's language).
 */
public class CompositeElement extends TreeElement {
  TreeElement myFirstChild;
  TreeElement myLastChild;
  private int myCachedLength = -1;
  private volatile PsiElement myWrapper;

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  /** Called before the children are read; a lazily parsed node parses itself here. */
  protected void ensureParsed() {
  }

  @Override
  public TreeElement getFirstChildNode() {
    ensureParsed();
    return myFirstChild;
  }

  @Override
  public TreeElement getLastChildNode() {
    ensureParsed();
    return myLastChild;
  }

  @Override
  @NotNull
  public String getText() {
    StringBuilder builder = new StringBuilder(Math.max(getTextLength(), 0));
    appendText(builder);
    return builder.toString();
  }

  void appendText(@NotNull StringBuilder builder) {
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNextSibling) {
      if (child instanceof CompositeElement) {
        ((CompositeElement)child).appendText(builder);
      }
      else {
        builder.append(child.getChars());
      }
    }
  }

  @Override
  public int getTextLength() {
    int length = myCachedLength;
    if (length < 0) {
      length = 0;
      for (TreeElement child = getFirstChildNode(); child != null; child = child.myNextSibling) {
        length += child.getTextLength();
      }
      myCachedLength = length;
    }
    return length;
  }

  /** Forgets what was computed from the children, here and in all parents. */
  public void subtreeChanged() {
    for (CompositeElement element = this; element != null; element = element.myParent) {
      element.myCachedLength = -1;
      PsiElement wrapper = element.myWrapper;
      if (wrapper instanceof ASTDelegatePsiElement) ((ASTDelegatePsiElement)wrapper).subtreeChanged();
      if (element instanceof FileElement && element.getPsi() instanceof PsiFile) ((PsiFile)element.getPsi()).subtreeChanged();
    }
  }

  @Override
  @Nullable
  public ASTNode findLeafElementAt(int offset) {
    if (offset < 0) return null;
    int start = 0;
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNextSibling) {
      int length = child.getTextLength();
      if (offset < start + length) {
        return child.findLeafElementAt(offset - start);
      }
      start += length;
    }
    return null;
  }

  @Override
  @NotNull
  public ASTNode[] getChildren(@Nullable TokenSet filter) {
    List<ASTNode> result = new ArrayList<>();
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNextSibling) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(EMPTY_ARRAY);
  }

  /** The elements of the children whose type is in the set (all children when it is null), in order. */
  @NotNull
  public <T extends PsiElement> T[] getChildrenAsPsiElements(@Nullable TokenSet filter, @NotNull ArrayFactory<? extends T> constructor) {
    List<T> result = new ArrayList<>();
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNextSibling) {
      if (filter == null || filter.contains(child.getElementType())) {
        @SuppressWarnings("unchecked") T psi = (T)child.getPsi();
        result.add(psi);
      }
    }
    T[] array = constructor.create(result.size());
    return result.toArray(array);
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull IElementType type) {
    return findChildByType(type, getFirstChildNode());
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull IElementType type, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor; child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull TokenSet typesSet) {
    return findChildByType(typesSet, getFirstChildNode());
  }

  @Override
  @Nullable
  public ASTNode findChildByType(@NotNull TokenSet typesSet, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor; child != null; child = child.getTreeNext()) {
      if (typesSet.contains(child.getElementType())) return child;
    }
    return null;
  }

  /** Adds the node, with the nodes that follow it, as the last children. */
  public void rawAddChildren(@NotNull TreeElement first) {
    rawAddChildBefore(first, null);
  }

  /** Inserts the node, with the nodes that follow it, before the anchor (at the end when it is null). */
  void rawAddChildBefore(@NotNull TreeElement first, @Nullable TreeElement anchorBefore) {
    TreeElement last = first;
    first.myParent = this;
    while (last.myNextSibling != null) {
      last = last.myNextSibling;
      last.myParent = this;
    }
    TreeElement prev = anchorBefore == null ? myLastChild : anchorBefore.myPrevSibling;
    first.myPrevSibling = prev;
    last.myNextSibling = anchorBefore;
    if (prev == null) myFirstChild = first; else prev.myNextSibling = first;
    if (anchorBefore == null) myLastChild = last; else anchorBefore.myPrevSibling = last;
    subtreeChanged();
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    addChild(child, null);
  }

  /**
   * In this stub, adding, removing and replacing children only relink the nodes and clear the
   * cached lengths, and no change event goes to listeners. In IntelliJ these edits run as a tree
   * change that notifies them.
   */
  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    ensureParsed();
    TreeElement element = (TreeElement)child;
    element.rawRemove();
    // The anchor is not checked to be a child of this node. IntelliJ asserts that it is.
    rawAddChildBefore(element, (TreeElement)anchorBefore);
  }

  @Override
  public void addLeaf(@NotNull IElementType leafType, @NotNull CharSequence leafText, @Nullable ASTNode anchorBefore) {
    addChild(ASTFactory.leaf(leafType, leafText), anchorBefore);
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    ASTNode child = firstChild;
    while (child != null && child != firstChildToNotAdd) {
      ASTNode next = child.getTreeNext();
      addChild(child, anchorBefore);
      child = next;
    }
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    ((TreeElement)child).rawRemove();
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    ASTNode child = firstNodeToRemove;
    while (child != null && child != firstNodeToKeep) {
      ASTNode next = child.getTreeNext();
      removeChild(child);
      child = next;
    }
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    TreeElement newElement = (TreeElement)newChild;
    newElement.rawRemove();
    ((TreeElement)oldChild).rawReplaceWithList(newElement);
  }

  @Override
  public void replaceAllChildrenToChildrenOf(@NotNull ASTNode anotherParent) {
    ensureParsed();
    while (myFirstChild != null) myFirstChild.rawRemove();
    addChildren(anotherParent.getFirstChildNode(), null, null);
  }

  @Override
  public PsiElement getPsi() {
    if (this instanceof PsiElement) return (PsiElement)this;
    PsiElement wrapper = myWrapper;
    if (wrapper == null) {
      synchronized (this) {
        wrapper = myWrapper;
        if (wrapper == null) {
          wrapper = createPsi();
          myWrapper = wrapper;
        }
      }
    }
    return wrapper;
  }

  /** Ties an element made elsewhere to this node. */
  public void setPsi(@NotNull PsiElement psi) {
    myWrapper = psi;
  }

  @NotNull
  protected PsiElement createPsi() {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getElementType().getLanguage());
    if (definition == null) {
      FileElement fileElement = getFileElement();
      PsiElement file = fileElement == null ? null : fileElement.getPsi();
      Language fileLanguage = file == null ? null : file.getLanguage();
      definition = fileLanguage == null ? null : LanguageParserDefinitions.INSTANCE.forLanguage(fileLanguage);
    }
    PsiElement psi = definition == null ? null : definition.createElement(this);
    return psi != null ? psi : new ASTWrapperPsiElement(this);
  }

  @Override
  @NotNull
  public Object clone() {
    CompositeElement clone = (CompositeElement)super.clone();
    clone.myWrapper = null;
    clone.myFirstChild = null;
    clone.myLastChild = null;
    clone.myCachedLength = -1;
    // a node not parsed yet has no children: its clone keeps its text alone
    for (TreeElement child = myFirstChild; child != null; child = child.myNextSibling) {
      clone.rawAddChildren((TreeElement)child.clone());
    }
    return clone;
  }

  @Override
  public void acceptTree(@NotNull TreeElementVisitor visitor) {
    visitor.visitComposite(this);
  }
}
