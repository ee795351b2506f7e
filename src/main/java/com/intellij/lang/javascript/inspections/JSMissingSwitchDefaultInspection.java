/*
 * Reports switch statements that have no default clause and offers a quick fix that adds one. The
 * visitor skips a switch that already has a default. With a concrete case type, it warns only when
 * the processor's variant list has an entry whose first value is -1. With an unknown or any type,
 * it warns unless ignoreDynamicTypes is set. The fix first ends the last existing clause with a
 * break so it cannot fall through, then inserts the new clause after that clause, or after the
 * opening brace of an empty switch.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.intentions.JSSwitchBranchesProcessor;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMissingSwitchDefaultInspection extends JSInspection {
  /**
   * Bound by name to the checkbox in createOptionsPanel; when true, switches whose case type is
   * null or the any type are not reported.
   */
  public boolean ignoreDynamicTypes = false;

  public @Nullable JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.unreachable.switch.branches.ignore.with.dynamic"),
                                                this, "ignoreDynamicTypes");
  }

  @Override
  protected @NotNull PsiElementVisitor createVisitor(final @NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSSwitchStatement(final JSSwitchStatement switchStatement) {
        // A switch that already has a default is never reported, whatever its case type.
        if (JSMissingSwitchBranchesInspection.hasDefault(switchStatement)) return;
        final JSType type = JSSwitchBranchesProcessor.findTypeForCases(switchStatement);

        // A null type or JSAnyType goes to the else branch, so only a concrete type consults the
        // variant list.
        if (type != null && !(type instanceof JSAnyType)) {
          final List<Pair<Integer, String>> missingVariants = JSSwitchBranchesProcessor.getAllCaseVariants(switchStatement);
          boolean hasDefaultVariant = missingVariants.stream().anyMatch(v -> v.first == -1);
          // With a concrete type and no -1 entry, the switch is not reported, even with
          // ignoreDynamicTypes off.
          if (!hasDefaultVariant) return;
        } else if (ignoreDynamicTypes) {
          return;
        }
        final String message = JSBundle.message("js.switch.no.default");
        final JSCreateDefaultBranchFix fix = new JSCreateDefaultBranchFix();
        JSMissingSwitchBranchesInspection.registerOnSwitchStatement(switchStatement, message, fix, holder, myOnTheFly);
      }
    };
    return visitor;
  }

  private static class JSCreateDefaultBranchFix implements LocalQuickFix {

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return JSBundle.message("js.switch.no.default.add");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      // Strict is false, so the search includes the element itself and works whether the
      // descriptor points at the switch or at an element inside it.
      final JSSwitchStatement statement = PsiTreeUtil.getParentOfType(element, JSSwitchStatement.class, false);
      assert statement != null;
      // The new clause comes from createCaseClause with a null argument; it is only built here and
      // is inserted at the end of applyFix.
      final JSCaseClause clause = JSMissingSwitchBranchesInspection.createCaseClause(null, statement);
      final JSCaseClause[] clauses = statement.getCaseClauses();
      // The new clause goes after the last clause, so a last clause not ending in break or return
      // would fall through into it; an empty last clause gets a break too.
      if (clauses.length > 0) {
        final JSCaseClause lastClause = clauses[clauses.length - 1];
        final JSSourceElement[] statements = lastClause.getStatementListItems();
        if (statements.length == 0) {
          lastClause.addBefore(createBreak(statement), null);
        }
        else {
          final JSSourceElement lastStatement = statements[statements.length - 1];
          if (!(lastStatement instanceof JSBreakStatement || lastStatement instanceof JSReturnStatement)) {
            lastClause.addAfter(createBreak(statement), lastStatement);
          }
        }
      }
      // With no clauses the anchor is the switch's left brace from findLBrace, so the new clause
      // becomes the first element after it.
      statement.addAfter(clause, clauses.length > 0 ? clauses[clauses.length - 1] : JSMissingSwitchBranchesInspection.findLBrace(statement));
    }

    private static PsiElement createBreak(final JSSwitchStatement statement) {
      return JSPsiElementFactory.createJSStatement("break;", statement);
    }
  }

}
