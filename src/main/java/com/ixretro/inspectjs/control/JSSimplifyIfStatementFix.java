package com.ixretro.inspectjs.control;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.ixretro.inspectjs.InspectionJSBundle;
import com.ixretro.inspectjs.InspectionJSFix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes a statement whose condition is constant: an if is replaced by the branch that always
 * runs, a loop whose condition is always false by what runs of it (nothing for a while loop, the
 * body once for a do-while loop).
 */
public class JSSimplifyIfStatementFix extends InspectionJSFix {
  private final boolean myConditionIsFalse;

  /**
   * @param conditionIsFalse whether the reported condition is always false (or null or undefined);
   *                         otherwise it is always true
   */
  public JSSimplifyIfStatementFix(boolean conditionIsFalse) {
    myConditionIsFalse = conditionIsFalse;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return InspectionJSBundle.message("simplify.fix");
  }

  @Override
  protected void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException {
    // The problem is registered on the condition; the statement owning it is simplified.
    final PsiElement condition = descriptor.getPsiElement();
    // getParentOfType is strict, so the nearest statement above the condition is taken, never the
    // condition itself.
    final JSStatement statement = PsiTreeUtil.getParentOfType(condition, JSStatement.class);
    if (statement instanceof JSIfStatement) {
      simplifyConstantStatement((JSIfStatement)statement, myConditionIsFalse);
    }
    else if (statement instanceof JSLoopStatement && myConditionIsFalse) {
      // A do-while body runs once before its condition is tested; a while body never runs.
      final JSStatement body = statement instanceof JSDoWhileStatement ? ((JSLoopStatement)statement).getBody() : null;
      replaceWithBranch(statement, body);
    }
  }

  /**
   * Replaces the if by its then branch when the condition is true, or by its else branch when it is
   * false; with no such branch the if is removed.
   */
  public static void simplifyConstantStatement(@NotNull JSIfStatement statement, boolean conditionIsFalse) {
    // For "if (false) a(); else b();" the branch is b(); for "if (true) a();" it is a().
    final JSStatement branch = conditionIsFalse ? statement.getElse() : statement.getThen();
    replaceWithBranch(statement, branch);
  }

  private static void replaceWithBranch(@NotNull JSStatement statement, @Nullable JSStatement branch) {
    // An always-false if without else, or an always-false while loop, is deleted outright.
    if (branch == null) {
      statement.delete();
      return;
    }
    final PsiElement parent = statement.getParent();
    // Unwrapping happens only where statements form a list; as the body of another statement the
    // block is kept whole.
    if (branch instanceof JSBlockStatement && (parent instanceof JSBlockStatement || parent instanceof PsiFile)) {
      // A block in a statement list is unwrapped: its statements take the place of the statement.
      final JSStatement[] statements = ((JSBlockStatement)branch).getStatements();
      if (statements.length > 0) {
        // The block's statements are copied in order before the old statement; an empty block adds
        // nothing, and the statement is only deleted.
        parent.addRangeBefore(statements[0], statements[statements.length - 1], statement);
      }
      statement.delete();
      return;
    }
    // A copy is used because branch is a child of the statement being replaced.
    statement.replace((JSStatement)branch.copy());
  }
}
