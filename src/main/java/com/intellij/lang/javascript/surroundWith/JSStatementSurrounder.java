package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Surrounds the selected statements with a statement made from a template (an if, a loop, a try):
 * the template statement is put before the selection, the selected statements are moved into it
 * before the node {@link #getInsertBeforeNode} gives, and the caret goes to
 * {@link #getSurroundSelectionRange}.
 */
public abstract class JSStatementSurrounder implements Surrounder {
  @Override
  public boolean isApplicable(@NotNull PsiElement[] elements) {
    // The elements come from the descriptor as consecutive siblings; at least one is required.
    return elements.length > 0;
  }

  @Override
  @Nullable
  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements)
    throws IncorrectOperationException {
    final PsiElement first = elements[0];
    final PsiElement last = elements[elements.length - 1];
    final PsiElement container = first.getParent();
    // With no parent there is nowhere to put the new statement, so nothing is done.
    if (container == null) return null;

    // The template is parsed in the context of the first selected statement.
    ASTNode statementNode = JSPsiElementFactory.createJSStatement(getStatementTemplate(project, first), first).getNode();
    container.getNode().addChild(statementNode, first.getNode());
    // The node was copied into the tree: take the copy standing before the selection.
    statementNode = first.getNode().getTreePrev();
    // White space between the new statement and the first selected statement is skipped to reach
    // the statement itself.
    while (statementNode != null && statementNode.getPsi() instanceof PsiWhiteSpace) {
      statementNode = statementNode.getTreePrev();
    }
    // If no statement node is found, the selection is left where it is.
    if (statementNode == null) return null;

    final ASTNode insertBefore = getInsertBeforeNode(statementNode);
    // Moves the nodes from first through last: the end is exclusive, so the node after last is
    // passed.
    insertBefore.getTreeParent().addChildren(first.getNode(), last.getNode().getTreeNext(), insertBefore);
    // Moved nodes are gone from the container already; only copies leave the originals to delete.
    if (first.getParent() == container) container.deleteChildRange(first, last);

    statementNode = cleanup(statementNode);
    // The range is taken from the element that reformat returns, not from the node passed in.
    final PsiElement reformatted = CodeStyleManager.getInstance(project).reformat(statementNode.getPsi());
    return getSurroundSelectionRange(reformatted.getNode());
  }

  /**
   * The text of the surrounding statement, with placeholders where the selection goes.
   */
  protected abstract String getStatementTemplate(Project project, PsiElement context);

  /**
   * The node of the surrounding statement before which the selected statements go.
   */
  protected abstract ASTNode getInsertBeforeNode(ASTNode statementNode);

  /**
   * Where the caret goes (or what is selected) once the statements are surrounded; placeholders are
   * removed here.
   */
  protected abstract TextRange getSurroundSelectionRange(ASTNode statementNode);

  /**
   * Repairs the surrounding statement after the statements moved in; returns the node that stands
   * for it then.
   */
  protected ASTNode cleanup(ASTNode node) {
    // By default there is nothing to repair, and the same node is returned.
    return node;
  }

  /**
   * Whether the selection goes into the body of the statement (true) or into another part of it,
   * like the condition of an if.
   */
  protected boolean willWrapExpression() {
    return true;
  }
}
