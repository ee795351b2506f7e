/*
 * Flags case clauses whose values the switched-on type can never take, and offers a quick fix that
 * deletes such a clause. The visitor asks JSSwitchBranchesProcessor for the type the cases are
 * checked against and expands it into every allowed case string. It then expands each existing
 * case into strings tagged with file offsets, and reports every existing string missing from the
 * allowed set on its enclosing case clause.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.intentions.JSSwitchBranchesProcessor;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnreachableSwitchBranchesInspection extends JSInspection {

  /**
   * When true, switches whose case type is not source-strict are skipped; the options panel binds
   * its checkbox to this field by name, so renaming the field means changing that string too.
   */
  public boolean ignoreInDynamicTypeContext = true;

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.unreachable.switch.branches.ignore.with.dynamic"), this, "ignoreInDynamicTypeContext");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor elementVisitor = new JSElementVisitor() {

      @Override
      public void visitJSSwitchStatement(final JSSwitchStatement switchStatement) {
        final JSType typeForCases = JSSwitchBranchesProcessor.findTypeForCases(switchStatement);
        if (typeForCases == null || ignoreInDynamicTypeContext && !typeForCases.isSourceStrict()) {
          return;
        }

        List<Pair<Integer, JSType>> existingVariants = JSSwitchBranchesProcessor.getExistingVariants(switchStatement);

        // The same quote is passed to every expansion below, so allowed and existing cases are
        // built as strings in one style and can be matched by plain equality.
        String quote = JSCodeStyleSettings.getQuote(switchStatement);
        final List<Pair<Integer, String>> allCases = JSSwitchBranchesProcessor.getAllCaseVariants(typeForCases, existingVariants, quote, true);
        // Returning here matters: with an empty allowed set the removal below would leave every
        // existing case, and all of them would be reported.
        if (allCases.isEmpty()) return;

        List<Pair<Integer, String>> allExistingCases = new ArrayList<>();
        for (Pair<Integer, JSType> variant : existingVariants) {
          allExistingCases.addAll(JSSwitchBranchesProcessor.getAllCaseVariants(variant.getSecond(), existingVariants, quote));
        }
        // Example: allowed names {'a', 'b'} and existing names {'a', 'c'} leave {'c'} after the
        // removal below, so only the clauses holding 'c' are reported.
        Set<String> allCasesNames = ContainerUtil.map2Set(allCases, o -> o.getSecond());
        Set<String> allExistingCasesNames = ContainerUtil.map2Set(allExistingCases, o -> o.getSecond());
        // what remains are case values the switched type can never take
        allExistingCasesNames.removeAll(allCasesNames);

        PsiFile file = switchStatement.getContainingFile();
        // Each existing case carries a file offset; the element at that offset is walked up to its
        // case clause, and a null result is skipped. A name shared by several existing cases is
        // reported at each of them.
        for (Pair<Integer, String> aCase : allExistingCases) {
          for (String name : allExistingCasesNames) {
            if (name.equals(aCase.getSecond())) {
              JSCaseClause clause = PsiTreeUtil.getParentOfType(file.findElementAt(aCase.getFirst()), JSCaseClause.class);
              if (clause != null) {
                holder.registerProblem(
                  clause,
                  JSBundle.message("js.unreachable.switch.branches.inspection.desc"),
                  ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                  new RemoveUnreachableCaseBranch()
                );
              }
            }
          }
        }
      }
    };

    return elementVisitor;
  }

  private static class RemoveUnreachableCaseBranch implements LocalQuickFix {

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("js.unreachable.switch.branches.remove");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      // Problems are registered only on case clauses, so the descriptor element is expected to be
      // one; deleting it removes that whole clause from the switch.
      assert element instanceof JSCaseClause;
      element.delete();
    }
  }
}
