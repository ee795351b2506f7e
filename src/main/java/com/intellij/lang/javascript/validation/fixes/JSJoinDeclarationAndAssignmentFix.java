/*
 * Quick fix that merges a variable's declaration into a later write of that variable: an
 * assignment, or the head of a for-in loop. Smart pointers captured at construction find the
 * variable and the written reference again, and applyFix picks one of three rewrites: a for-in
 * head, an assignment directly inside a for statement, or any other statement, before which a new
 * declaration is inserted. Each rewrite removes the original declaration, but the
 * ordinary-statement path keeps a multi-variable statement and deletes only this variable.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.NewLineEraser;
import com.intellij.lang.javascript.intentions.CommentsMover;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSJoinDeclarationAndAssignmentFix implements LocalQuickFix {

  /**
   * Smart pointers let the fix find both elements again after PSI edits made before it is applied;
   * if either pointer is dead, applyFix does nothing.
   */
  private final SmartPsiElementPointer<JSVariable> myVariablePointer;
  private final SmartPsiElementPointer<JSReferenceExpression> myExpressionPointer;

  public JSJoinDeclarationAndAssignmentFix(final JSVariable node, final JSReferenceExpression expression) {
    myVariablePointer = SmartPointerManager.createPointer(node);
    myExpressionPointer = SmartPointerManager.createPointer(expression);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.join.declaration.assignment.inspection.fix");
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    final JSVariable variable = myVariablePointer.getElement();
    final JSReferenceExpression expression = myExpressionPointer.getElement();

    if (variable == null || expression == null) return;

    JSVarStatement statement = variable.getStatement();
    assert statement != null;
    final JSVarStatement.VarKeyword keyword = statement.getVarKeyword();
    assert keyword != null;

    // A bare reference in a for-in head is turned into a declaration using the old statement's
    // keyword, so for (x in o) becomes for (var x in o) when x was declared with var.
    PsiElement parent = expression.getParent();
    if (parent instanceof JSForInStatement) {
      transformForInLoop(variable, expression, statement, keyword, expression);
      return;
    }
    // Otherwise the reference is the target of a write; if that write is not an assignment, the
    // only case handled is a definition directly inside a for-in head, and anything else is left
    // unchanged.
    assert parent instanceof JSDefinitionExpression;
    JSAssignmentExpression assignmentExpression = ObjectUtils.tryCast(parent.getParent(), JSAssignmentExpression.class);
    if (assignmentExpression == null) {
      JSForInStatement forInStatement = ObjectUtils.tryCast(parent.getParent(), JSForInStatement.class);
      if (forInStatement != null) {
        transformForInLoop(variable, expression, statement, keyword, parent);
      }
      return;
    }
    final JSExpression rOperand = assignmentExpression.getROperand();
    if (rOperand == null) return;
    final PsiElement type = variable.getTypeElement();
    // The explicit type annotation, if any, is carried over, so var n: number; n = 1 joins into
    // var n: number = 1.
    final String typeAnno = type == null ? "" : ": " + type.getText();

    String newStatementText = keyword.getText() + " " + variable.getName() + typeAnno + " = " + rOperand.getText();
    // An assignment that is a direct child of a for statement is replaced in place without a
    // semicolon.
    if (assignmentExpression.getParent() instanceof JSForStatement) { // simply replace
      final PsiElement replaced =
        assignmentExpression.replace(JSPsiElementFactory.createJSStatement(newStatementText, expression));
      eraseStatementFixingNewlinesAndComments(statement, replaced);
    }
    else {
      // Any other assignment gets a full statement, with the semicolon chosen by code style,
      // inserted right before the statement that contains the assignment.
      newStatementText += JSCodeStyleSettings.getSemicolon(variable);
      final PsiElement newVariableStatement = JSPsiElementFactory.createJSStatement(newStatementText, expression);
      JSStatement statementToReplace = PsiTreeUtil.getParentOfType(assignmentExpression, JSStatement.class);
      assert statementToReplace != null;
      JSVarStatement introducedStatement =
        (JSVarStatement)statementToReplace.getParent().addBefore(newVariableStatement, statementToReplace);
      // A declaration statement holding only this variable is removed whole; with var a, b only b
      // is deleted and a stays declared.
      if (statement.getVariables().length == 1) {
        eraseStatementFixingNewlinesAndComments(statement, introducedStatement);
      } else {
        variable.delete();
      }
      // If the assignment is the entire expression statement, the statement goes too; if it is
      // nested inside a larger expression, only the assignment is replaced by the variable.
      if (statementToReplace instanceof JSExpressionStatement
          && ((JSExpressionStatement)statementToReplace).getExpression() == assignmentExpression) {
        eraseStatementFixingNewlinesAndComments(statementToReplace, introducedStatement);
      } else {
        // For foo(x = 5); this yields var x = 5; foo(x);, the value now coming from the inserted
        // declaration.
        assignmentExpression.replace(expression.copy());
      }
      // Deleting and inserting statements can leave stray whitespace after the new declaration,
      // which is trimmed here.
      fixTrailingWhitespaces(introducedStatement);

      // The caret goes to the variable name in the new declaration, in whichever editor is
      // selected; if none is selected the caret is left alone.
      final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

      if (editor != null) {
        editor.getCaretModel().moveToOffset(introducedStatement.getVariables()[0].getTextOffset());
      }
    }
  }

  /**
   * Replaces parent, either the bare reference or the definition wrapping it, with the keyword and
   * the variable name only, so no type annotation is added, then removes the whole old declaration
   * statement.
   */
  private static void transformForInLoop(JSVariable variable,
                                         JSReferenceExpression expression,
                                         JSVarStatement statement,
                                         JSVarStatement.VarKeyword keyword,
                                         PsiElement parent) {
    final String
      newStatementText = keyword.getText() + " " + variable.getName();
    final PsiElement replaced = parent.replace(JSPsiElementFactory.createJSStatement(newStatementText, expression));
    eraseStatementFixingNewlinesAndComments(statement, replaced);
  }

  /**
   * Finds the next sibling after the new statement that is neither whitespace nor a comment, then
   * walks back toward the statement deleting whitespace tokens; the sibling right after the
   * statement is kept. When nothing significant follows, it instead walks forward to the end
   * deleting whitespace, except a last sibling holding a line break.
   */
  private static void fixTrailingWhitespaces(final PsiElement introducedStatement) {
    PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsForward(introducedStatement);
    if (prev == null) {
      prev = introducedStatement.getNextSibling();
      while (prev != null) {
        prev = dropIfWhitespace(prev, false);
      }
    }
    while (prev != null && prev.getPrevSibling() != introducedStatement) {
      prev = dropIfWhitespace(prev, true);
    }
  }

  /**
   * Returns the neighbour in the given direction, deleting prev first if it is a whitespace token;
   * moving forward, a last sibling containing a line break is kept.
   */
  private static PsiElement dropIfWhitespace(PsiElement prev, boolean backwards) {
    if (PsiUtilCore.getElementType(prev) != JSTokenTypes.WHITE_SPACE) {
      return backwards ? prev.getPrevSibling() : prev.getNextSibling();
    }
    else {
      PsiElement res = backwards ? prev.getPrevSibling() : prev.getNextSibling();
      if (!backwards && res == null && (prev.getText().contains("\n") || prev.getText().contains("\r"))) {
        // keep whitespace, there is newline at the end
      }
      else {
        prev.delete();
      }
      return res;
    }
  }

  /**
   * Both helpers are built while the statement is still in the tree; comments move to the new
   * statement before deletion, and the eraser runs only after the statement is gone.
   */
  private static void eraseStatementFixingNewlinesAndComments(JSStatement statement, PsiElement introducedStatement) {
    NewLineEraser eraser = new NewLineEraser(statement);
    CommentsMover commentsMover = new CommentsMover(statement);
    Set<PsiElement> toMoveTo = Collections.singleton(introducedStatement);
    commentsMover.move(toMoveTo, toMoveTo);
    statement.delete();
    eraser.process();
  }
}
