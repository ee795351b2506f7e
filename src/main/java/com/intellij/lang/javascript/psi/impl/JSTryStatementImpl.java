/*
 * Reads the parts of a try statement from its direct AST children. The guarded statement is the
 * first child of a statement type, and catch blocks are found by the CATCH_BLOCK type. The finally
 * statement is found by searching only from the finally keyword onward, so the guarded block is
 * never mistaken for it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A try statement: the guarded block, the catch blocks and the finally block.
 */
public class JSTryStatementImpl extends JSStatementImpl implements JSTryStatement {
  public JSTryStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSStatement getStatement() {
    // The first direct child of a statement type is taken; in source it stands before any finally
    // body, and the result is null when there is none.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSCatchBlock getCatchBlock() {
    // Returns only the first catch block; getAllCatchBlocks returns every one of them.
    final ASTNode node = getNode().findChildByType(JSElementTypes.CATCH_BLOCK);
    return node != null ? (JSCatchBlock)node.getPsi() : null;
  }

  @Override
  @NotNull
  public JSCatchBlock[] getAllCatchBlocks() {
    // The blocks come back in source order, and the array is empty when there is no catch.
    final ASTNode[] nodes = getNode().getChildren(TokenSet.create(JSElementTypes.CATCH_BLOCK));
    final JSCatchBlock[] blocks = new JSCatchBlock[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      blocks[i] = (JSCatchBlock)nodes[i].getPsi();
    }
    return blocks;
  }

  /**
   * The statement after the finally keyword; null when there is no finally block.
   */
  @Override
  @Nullable
  public JSStatement getFinallyStatement() {
    final ASTNode finallyKeyword = getNode().findChildByType(JSTokenTypes.FINALLY_KEYWORD);
    // Without the keyword, a search over all children would return the guarded statement, so the
    // missing keyword must give null here.
    if (finallyKeyword == null) return null;
    // The search starts at the keyword, so in try { a } finally { b } the guarded { a } is skipped
    // and { b } is returned.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS, finallyKeyword);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Visitors with a try-specific method get visitJSTryStatement; any other visitor sees a plain
    // element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSTryStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
