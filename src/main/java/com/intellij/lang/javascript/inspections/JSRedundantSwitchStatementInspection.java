/*
 * Reports switch statements that can be written more simply and offers a quick fix for each case.
 * A switch with no clauses is removed, one with only a default clause is unwrapped, and one with a
 * single case clause becomes an if statement. That last case also covers a case clause paired with
 * a default where each clause ends properly. The visitor picks the case and the fix, and each fix
 * rewrites the PSI tree when applied. The unwrap and if fixes both copy clause bodies through
 * addStatementsToBlockNoBreak, which stops at the first break.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.javascript.psi.util.SideEffectChecker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.JBIterable;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSRedundantSwitchStatementInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {

    JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitJSSwitchStatement(JSSwitchStatement switchStatement) {
        JSExpression expression = switchStatement.getSwitchExpression();
        // Without a switch expression there is nothing to compare or keep, so no problem is
        // reported.
        if (expression == null) return;
        JSCaseClause[] clauses = switchStatement.getCaseClauses();
        if (clauses.length == 0) {
          boolean mayHaveSideEffects = SideEffectChecker.mayHaveSideEffects(expression);
          String message = JSBundle.message("js.redundant.switch.problems.inspection.empty");
          LocalQuickFix fix = new RemoveSwitchStatementFix(mayHaveSideEffects);

          // With no side effects the whole switch is greyed out as unused.
          if (!mayHaveSideEffects) {
            holder.registerProblem(switchStatement, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL, fix);
          }
          else {
            // When the expression must be kept, it is left unhighlighted by registering two
            // problems, one before and one after it. The ranges are made relative to the switch's
            // text offset. For example, a switch at offset 100 with its expression at 108..112
            // gives the ranges (0, 8) and (12, text length).
            TextRange expressionInnerRange = expression.getTextRange().shiftLeft(switchStatement.getTextOffset());

            holder.registerProblem(switchStatement, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                   new TextRange(0, expressionInnerRange.getStartOffset()), fix);
            holder.registerProblem(switchStatement, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                   new TextRange(expressionInnerRange.getEndOffset(), switchStatement.getTextLength()), fix);
          }
        }
        else if (clauses.length == 1) {
          JSCaseClause clause = clauses[0];
          if (clause.isDefault()) {
            boolean mayHaveSideEffects = SideEffectChecker.mayHaveSideEffects(expression);
            // Only the switch's first child is highlighted, with its range shifted to be relative
            // to the switch.
            holder.registerProblem(switchStatement, switchStatement.getFirstChild().getTextRange().shiftLeft(switchStatement.getTextOffset()),
                                   JSBundle.message("js.redundant.switch.problems.inspection.default"),
                                   new UnwrapSwitchStatementFix(mayHaveSideEffects));
          }
          else if (clause.getCaseExpression() != null) {
            registerSwitchToIfProblem(switchStatement);
          }
        }
        else {
          // With two or more clauses, a problem is reported only for exactly one case plus one
          // default that both exit properly.
          if (isCaseDefaultWithProperExits(clauses)) {
            registerSwitchToIfProblem(switchStatement);
          }
        }
      }

      private void registerSwitchToIfProblem(JSSwitchStatement switchStatement) {
        holder.registerProblem(switchStatement, switchStatement.getFirstChild().getTextRange().shiftLeft(switchStatement.getTextOffset()),
                               JSBundle.message("js.redundant.switch.problems.inspection.single"),
                               new ReplaceWithIfStatement());
      }
    };

    return visitor;
  }

  /**
   * Returns true only for exactly two clauses where one is default and the other has a case
   * expression ending in an unlabeled break or a return. A leading default must also end that way.
   * For example, "case 1: f(); break; default: g();" passes, but "default: g(); case 1: f();
   * break;" fails because the default falls through.
   */
  public static boolean isCaseDefaultWithProperExits(JSCaseClause[] clauses) {
    if (clauses.length == 2 && (clauses[0].isDefault() || clauses[1].isDefault())) {
      JSCaseClause nonDefaultClause = clauses[0].isDefault() ? clauses[1] : clauses[0];
      if (nonDefaultClause.getCaseExpression() == null) {
        return false;
      }
      // A leading default clause must not fall through into the case clause.
      JSSourceElement defaultLast = ArrayUtil.getLastElement(clauses[0].getStatementListItems());
      // An empty default clause has no last element, so it fails the exit check.
      if (clauses[0].isDefault() &&
          !(defaultLast instanceof JSBreakStatement && ((JSBreakStatement)defaultLast).getLabel() == null ||
            defaultLast instanceof JSReturnStatement)) {
        return false;
      }
      // A trailing default needs no exit check, since no clause follows it to fall into.
      JSSourceElement lastElement = ArrayUtil.getLastElement(nonDefaultClause.getStatementListItems());
      return lastElement instanceof JSBreakStatement && ((JSBreakStatement)lastElement).getLabel() == null ||
             lastElement instanceof JSReturnStatement;
    }
    return false;
  }

  /**
   * Deletes the switch. When the expression may have side effects, it first inserts the expression
   * as its own statement, so "switch (f()) {}" becomes "f();".
   */
  private static class RemoveSwitchStatementFix implements LocalQuickFix {
    private final boolean myMayHaveSideEffects;

    private RemoveSwitchStatementFix(boolean mayHaveSideEffects) {
      myMayHaveSideEffects = mayHaveSideEffects;
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      // The side-effects note is appended only when the fix keeps the expression.
      String familyName = JSBundle.message("js.redundant.switch.problems.inspection.empty.remove") +
                          (myMayHaveSideEffects ? " " + JSBundle.message("js.redundant.switch.problems.inspection.side.effects") : "");

      return familyName;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      JSSwitchStatement element = (JSSwitchStatement)descriptor.getPsiElement();
      if (myMayHaveSideEffects) {
        // The switch expression is non-null here, because the visitor registers no problem without
        // one. The semicolon follows the file's code style.
        element.addStatementBefore(JSPsiElementFactory.createJSStatement(
          element.getSwitchExpression().getText() + JSCodeStyleSettings.getSemicolon(element.getContainingFile()), element));
      }
      element.delete();
    }
  }

  /**
   * Replaces a switch whose only clause is default with that clause's body, keeping the expression
   * as a statement when it may have side effects.
   */
  private static class UnwrapSwitchStatementFix implements LocalQuickFix {
    private final boolean myMayHaveSideEffects;

    private UnwrapSwitchStatementFix(boolean mayHaveSideEffects) {
      myMayHaveSideEffects = mayHaveSideEffects;
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      String familyName = JSBundle.message("js.redundant.switch.problems.inspection.default.unwrap") +
                          (myMayHaveSideEffects ? " " + JSBundle.message("js.redundant.switch.problems.inspection.side.effects") : "");

      return familyName;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final JSSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSSwitchStatement.class, false);
      assert switchStatement != null;
      JSCaseClause clause = switchStatement.getCaseClauses()[0];
      JSSourceElement[] statements = clause.getStatementListItems();
      // A body that is empty or holds only a break leaves nothing to keep, so the switch is just
      // deleted.
      boolean empty = statements.length == 0 || statements.length == 1 && statements[0] instanceof JSBreakStatement;

      // If a block-scoped name in the clause clashes with one in an enclosing statement list, the
      // body is wrapped in a new block so the names stay separated. Otherwise the statements are
      // spliced directly into the parent.
      JSStatement blockStatement = !empty && hasScopeConflicts(statements, switchStatement) ? JSPsiElementFactory.createJSStatement("{}", clause, JSBlockStatement.class) : null;
      if (blockStatement != null) {
        addStatementsToBlockNoBreak(statements, blockStatement, null);
      }

      // The expression statement goes before the switch, so it still runs before the clause body.
      if (myMayHaveSideEffects) {
        String semi = JSCodeStyleSettings.getSemicolon(switchStatement.getContainingFile());
        switchStatement.addStatementBefore(JSPsiElementFactory.createJSStatement(switchStatement.getSwitchExpression().getText() + semi,
                                                                                 switchStatement));
      }

      if (!empty) {
        if (blockStatement != null) {
          switchStatement.replace(blockStatement);
        }
        else {
          // The statements are added after the switch in order, with the switch as anchor, and
          // then the switch is deleted so they take its place.
          addStatementsToBlockNoBreak(statements, switchStatement.getParent(), switchStatement);
          switchStatement.delete();
        }
      }
      else {
        switchStatement.delete();
      }
    }

    /**
     * Collects the block-scoped names declared by the clause, then walks outward through every
     * enclosing statement list collecting theirs. Any shared name counts as a conflict. For
     * example, "let x" in the default clause and "let x" in the surrounding function body cause
     * the body to be wrapped in a block.
     */
    private static boolean hasScopeConflicts(JSSourceElement[] statements, JSSwitchStatement switchStatement) {
      Set<String> names = new HashSet<>();
      for (JSSourceElement statement : statements) {
        collectAllBlockScopeNames(names, statement);
      }

      Set<String> otherNames = new HashSet<>();
      JSStatementList statementsRange = PsiTreeUtil.getParentOfType(switchStatement, JSStatementList.class);
      while(statementsRange != null) {
        for (JSSourceElement element : statementsRange.getStatementListItems()) {
          collectAllBlockScopeNames(otherNames, element);
        }
        statementsRange = PsiTreeUtil.getParentOfType(statementsRange, JSStatementList.class);
      }

      names.retainAll(otherNames);
      return !names.isEmpty();
    }

    private static void collectAllBlockScopeNames(Set<String> names, JSSourceElement statement) {
      // Collects let and const style names, but not var, whose names are function-scoped. Nested
      // blocks are skipped because they already scope their own declarations.
      SyntaxTraverser.psiTraverser(statement)
        .forceIgnore(Conditions.instanceOf(JSBlockStatement.class))
        .filter(JSVarStatement.class)
        .filter(element -> element.getVarKeyword() != JSVarStatement.VarKeyword.VAR)
        .flatMap(element -> JBIterable.of(element.getVariables()))
        .map(element -> element.getName())
        .addAllTo(names);
      // Class and function names are collected too, again skipping nested blocks.
      SyntaxTraverser.psiTraverser(statement)
        .forceIgnore(Conditions.instanceOf(JSBlockStatement.class))
        .filter(Conditions.instanceOf(JSClass.class, JSFunction.class))
        .traverse()
        .map(element -> ((PsiNamedElement)element).getName())
        .addAllTo(names);
    }
  }

  /**
   * Copies statements in order after the anchor, or after the block's first child when no anchor
   * is given. Each added element becomes the anchor for the next. Copying stops at the first break
   * and drops everything after it, so [a, b, break, c] yields a and b.
   */
  private static void addStatementsToBlockNoBreak(JSSourceElement[] statements, PsiElement blockStatement, PsiElement initialAnchor) {
    if (statements.length == 0 || statements[0] instanceof JSBreakStatement) return;

    PsiElement element = blockStatement.addAfter(statements[0], initialAnchor != null ? initialAnchor : blockStatement.getFirstChild());
    for (int i = 1; i < statements.length; i++) {
      if (statements[i] instanceof JSBreakStatement) return;
      element = blockStatement.addAfter(statements[i], element);
    }
  }

  /**
   * Turns a switch with one case, optionally plus a default, into an if statement whose then
   * branch holds the case body and whose else branch holds the default body.
   */
  private static class ReplaceWithIfStatement implements LocalQuickFix {
    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      String familyName = JSBundle.message("js.redundant.switch.problems.inspection.single.replace");

      return familyName;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      JSSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSSwitchStatement.class, false);
      assert switchStatement != null;
      JSCaseClause[] clauses = switchStatement.getCaseClauses();
      // With a single clause, that clause is the case; the visitor only reports a lone clause when
      // it has a case expression.
      JSCaseClause nonDefaultClause = clauses.length == 1 ? clauses[0] : (clauses[0].isDefault() ? clauses[1] : clauses[0]);
      assert nonDefaultClause != null;
      JSCaseClause defaultClause = clauses.length == 1 ? null : (clauses[0].isDefault() ? clauses[0] : clauses[1]);

      JSExpression caseExpression = nonDefaultClause.getCaseExpression();
      JSExpression expression = switchStatement.getSwitchExpression();
      assert expression != null;
      assert caseExpression != null;
      // The strict equality matches how a switch compares its expression with a case value. For
      // example, "switch (a) { case 1: f(); break; default: g(); }" becomes "if (a === 1) { f(); }
      // else { g(); }".
      String text = "if (" + comparisonOperandText(expression) + " === " + comparisonOperandText(caseExpression) + ") {}";
      if (defaultClause != null) {
        text += "else {}";
      }

      JSIfStatement ifStatement = JSPsiElementFactory.createJSStatement(text, switchStatement, JSIfStatement.class);
      JSStatement then = ifStatement.getThen();
      assert then != null;
      // The closing break of each clause is dropped by the helper, since an if needs no exit.
      addStatementsToBlockNoBreak(nonDefaultClause.getStatementListItems(), then, null);
      if (defaultClause != null) {
        JSStatement anElse = ifStatement.getElse();
        assert anElse != null;
        addStatementsToBlockNoBreak(defaultClause.getStatementListItems(), anElse, null);
      }

      switchStatement.replace(ifStatement);
    }

    /**
     * An operand that binds no tighter than a comparison, such as "a || b", is put in parentheses,
     * so the if compares the same values as the switch.
     */
    @NotNull
    private static String comparisonOperandText(@NotNull JSExpression operand) {
      return JSParenthesesUtils.getPrecedence(operand) > JSParenthesesUtils.SHIFT_PRECEDENCE ? "(" + operand.getText() + ")" : operand.getText();
    }
  }
}
