package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Offers the statement surrounders for whole statements that stand side by side in one block or
 * in the file; the selection is trimmed of white space as for an expression.
 */
public class JSStatementsSurroundDescriptor extends JSExpressionSurroundDescriptor {
  /**
   * Statements get only the if surrounder.
   */
  private static final Surrounder[] SURROUNDERS = {new JSWithIfSurrounder()};

  @NotNull
  @Override
  protected PsiElement[] findElements(PsiFile file, int startOffset, int endOffset) {
    final JSStatement first = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, JSStatement.class);
    // Only statements directly in a block or at the top level of the file qualify.
    if (first == null || !(first.getParent() instanceof JSBlockStatement || first.getParent() instanceof PsiFile)) {
      return PsiElement.EMPTY_ARRAY;
    }
    // The siblings up to the end of the range: statements, and white space or comments between them.
    final List<PsiElement> statements = new ArrayList<>();
    for (PsiElement e = first; e != null && e.getTextRange().getEndOffset() <= endOffset; e = e.getNextSibling()) {
      if (e instanceof JSStatement) {
        statements.add(e);
      }
      else if (!(e instanceof PsiWhiteSpace || e instanceof PsiComment)) {
        break;
      }
      // The selection must end exactly at the end of a sibling. Only statements are returned, but
      // the comments between them are moved along with them, since the surrounder moves everything
      // from first through last.
      if (e.getTextRange().getEndOffset() == endOffset) return statements.toArray(PsiElement.EMPTY_ARRAY);
    }
    return PsiElement.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public Surrounder[] getSurrounders() {
    return SURROUNDERS;
  }
}
