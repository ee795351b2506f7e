// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.TokenType;
import org.jetbrains.annotations.Nullable;

public final class FormatterUtil {
  private FormatterUtil() {
  }

  @Nullable
  public static ASTNode getPreviousNonWhitespaceSibling(@Nullable ASTNode node) {
    ASTNode prevNode = node == null ? null : node.getTreePrev();
    while (prevNode != null && isWhitespaceOrEmpty(prevNode)) {
      prevNode = prevNode.getTreePrev();
    }
    return prevNode;
  }

  private static boolean isWhitespaceOrEmpty(@Nullable ASTNode node) {
    if (node == null) return false;
    return node.getElementType() == TokenType.WHITE_SPACE || node.getTextLength() == 0;
  }
}
