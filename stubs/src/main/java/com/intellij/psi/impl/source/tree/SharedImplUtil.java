// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.CharTableImpl;
import com.intellij.util.CharTable;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the node-backed elements.
 */
public final class SharedImplUtil {
  private SharedImplUtil() {
  }

  /** The file whose tree holds the node, or null for a node outside any file. */
  @Nullable
  public static PsiFile getContainingFile(@NotNull ASTNode node) {
    ASTNode root = node;
    while (root.getTreeParent() != null) root = root.getTreeParent();
    if (!(root instanceof FileElement)) return null;
    PsiElement psi = root.getPsi();
    return psi instanceof PsiFile ? (PsiFile)psi : null;
  }

  @NotNull
  public static CharTable findCharTableByTree(@NotNull ASTNode tree) {
    ASTNode root = tree;
    while (root.getTreeParent() != null) root = root.getTreeParent();
    // Outside a file a fresh table is made on each call; the platform throws when it finds no
    // table.
    return root instanceof FileElement ? ((FileElement)root).getCharTable() : new CharTableImpl();
  }

  /**
   * Copies the elements from first to last into thisElement, before or after the anchor (at the
   * start or the end when the anchor is null), and returns the first copy.
   */
  public static PsiElement addRange(@NotNull PsiElement thisElement,
                                    @NotNull PsiElement first,
                                    @NotNull PsiElement last,
                                    @Nullable ASTNode anchor,
                                    @Nullable Boolean before) throws IncorrectOperationException {
    ASTNode parent = thisElement.getNode();
    if (parent == null) throw new IncorrectOperationException("Cannot add to " + thisElement);
    ASTNode anchorBefore;
    if (anchor == null) {
      anchorBefore = Boolean.TRUE.equals(before) ? parent.getFirstChildNode() : null;
    }
    else {
      anchorBefore = Boolean.FALSE.equals(before) ? anchor.getTreeNext() : anchor;
    }
    ASTNode firstCopy = null;
    for (PsiElement element = first; element != null; element = element.getNextSibling()) {
      ASTNode copy = element.getNode().copyElement();
      parent.addChild(copy, anchorBefore);
      if (firstCopy == null) firstCopy = copy;
      if (element == last) break;
    }
    return firstCopy == null ? null : firstCopy.getPsi();
  }
}
