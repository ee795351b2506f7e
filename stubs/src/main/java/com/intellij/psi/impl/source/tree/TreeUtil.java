// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks tree nodes.
 */
public final class TreeUtil {
  private TreeUtil() {
  }

  @Nullable
  public static FileElement getFileElement(@NotNull TreeElement element) {
    return element.getFileElement();
  }

  public static boolean isWhitespaceOrComment(@Nullable ASTNode node) {
    if (node == null) return false;
    if (node.getElementType() == TokenType.WHITE_SPACE) return true;
    PsiElement psi = node.getPsi();
    return psi instanceof PsiWhiteSpace || psi instanceof PsiComment;
  }

  /** The node itself or the first sibling after it that is neither white space nor a comment. */
  @Nullable
  public static ASTNode skipWhitespaceAndComments(@Nullable ASTNode node, boolean forward) {
    while (node != null && isWhitespaceOrComment(node)) {
      node = forward ? node.getTreeNext() : node.getTreePrev();
    }
    return node;
  }

  /** The node itself or the first sibling after it whose type is not in the set. */
  @Nullable
  public static ASTNode skipElements(@Nullable ASTNode node, @NotNull TokenSet types) {
    while (node != null && types.contains(node.getElementType())) node = node.getTreeNext();
    return node;
  }

  /** The node itself or the first sibling before it whose type is not in the set. */
  @Nullable
  public static ASTNode skipElementsBack(@Nullable ASTNode node, @NotNull TokenSet types) {
    while (node != null && types.contains(node.getElementType())) node = node.getTreePrev();
    return node;
  }

  @Nullable
  public static ASTNode findParent(@NotNull ASTNode element, @NotNull IElementType type) {
    for (ASTNode parent = element.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      if (parent.getElementType() == type) return parent;
    }
    return null;
  }

  @Nullable
  public static ASTNode findParent(@NotNull ASTNode element, @NotNull TokenSet types) {
    for (ASTNode parent = element.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      if (types.contains(parent.getElementType())) return parent;
    }
    return null;
  }

  /** The node itself or the first sibling after it of the type. */
  @Nullable
  public static ASTNode findSibling(@Nullable ASTNode start, @NotNull IElementType elementType) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (node.getElementType() == elementType) return node;
    }
    return null;
  }

  /** The node itself or the first sibling after it whose type is in the set. */
  @Nullable
  public static ASTNode findSibling(@Nullable ASTNode start, @NotNull TokenSet types) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (types.contains(node.getElementType())) return node;
    }
    return null;
  }

  /** The last child of the parent with the type. */
  @Nullable
  public static ASTNode findChildBackward(@NotNull ASTNode parent, @NotNull IElementType type) {
    for (ASTNode node = parent.getLastChildNode(); node != null; node = node.getTreePrev()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }

  /** The leaf just before the node in the whole tree. */
  @Nullable
  public static ASTNode prevLeaf(@Nullable ASTNode node) {
    while (node != null && node.getTreePrev() == null) node = node.getTreeParent();
    if (node == null) return null;
    ASTNode prev = node.getTreePrev();
    while (prev.getLastChildNode() != null) prev = prev.getLastChildNode();
    return prev instanceof LeafElement ? prev : prevLeaf(prev);
  }
}
