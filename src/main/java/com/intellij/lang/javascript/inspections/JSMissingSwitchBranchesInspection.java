package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.intentions.JSSwitchBranchesProcessor;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports a switch without a default branch over a value whose type has a known set of values (a
 * union of literals or an enum) when some of them have no case; the fix adds the missing cases.
 */
public class JSMissingSwitchBranchesInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return "Switch statement has missing branches";
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSSwitchStatement(@NotNull JSSwitchStatement switchStatement) {
        // A default branch covers every value, so no branch can be missing.
        if (hasDefault(switchStatement)) return;
        final List<String> missing = getMissingVariants(switchStatement);
        // Nothing is reported when every variant already has a case.
        if (missing.isEmpty()) return;
        registerOnSwitchStatement(switchStatement, "Switch statement on a value with a known set of values has missing branches",
                                  new AddMissingBranchesFix(), holder, myOnTheFly);
      }
    };
  }

  /**
   * The text of the values the type of the switch expression allows that no case covers.
   */
  @NotNull
  private static List<String> getMissingVariants(@NotNull JSSwitchStatement switchStatement) {
    // An offset of -1 marks a variant no existing case matches.
    final List<Pair<Integer, String>> variants = JSSwitchBranchesProcessor.getAllCaseVariants(switchStatement);
    // For example, [(12, "'a'"), (-1, "'b'")] gives ["'b'"].
    return ContainerUtil.mapNotNull(variants, variant -> variant.first == -1 ? variant.second : null);
  }

  public static boolean hasDefault(@NotNull JSSwitchStatement switchStatement) {
    for (JSCaseClause clause : switchStatement.getCaseClauses()) {
      if (clause.isDefault()) return true;
    }
    return false;
  }

  /**
   * Reports on the switch keyword in the editor, so that the whole statement is not highlighted; a
   * batch run reports the statement with the keyword as its highlighted range.
   */
  public static void registerOnSwitchStatement(@NotNull JSSwitchStatement switchStatement,
                                               @NotNull String message,
                                               @NotNull LocalQuickFix fix,
                                               @NotNull ProblemsHolder holder,
                                               boolean isOnTheFly) {
    final ASTNode keyword = switchStatement.getNode().findChildByType(JSTokenTypes.SWITCH_KEYWORD);
    // If no switch keyword node is found, the whole statement is reported and highlighted.
    if (keyword == null) {
      holder.registerProblem(switchStatement, message, fix);
    }
    else if (isOnTheFly) {
      holder.registerProblem(keyword.getPsi(), message, fix);
    }
    else {
      // The range is relative to the statement's start. For example, a statement at offset 100
      // with its keyword at 100 gives TextRange(0, 6).
      final int start = keyword.getStartOffset() - switchStatement.getTextRange().getStartOffset();
      holder.registerProblem(switchStatement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                             new TextRange(start, start + keyword.getTextLength()), fix);
    }
  }

  /**
   * A case clause "case text:" made in the context of the switch, or "default:" for null text.
   */
  @NotNull
  public static JSCaseClause createCaseClause(@Nullable String caseExpressionText, @NotNull JSSwitchStatement context) {
    // For example, null gives "default:" and "'a'" gives "case 'a':".
    final String clauseText = caseExpressionText == null ? "default:" : "case " + caseExpressionText + ":";
    // A clause cannot be parsed on its own, so it is parsed in a throwaway switch with subject
    // "a", and only its clause is kept.
    final JSSwitchStatement dummy =
      (JSSwitchStatement)JSPsiElementFactory.createJSStatement("switch (a) {\n" + clauseText + "\n}", context);
    return dummy.getCaseClauses()[0];
  }

  /**
   * The opening brace of the switch body, after which the first clause goes.
   */
  @Nullable
  public static PsiElement findLBrace(@NotNull JSSwitchStatement switchStatement) {
    final ASTNode lBrace = switchStatement.getNode().findChildByType(JSTokenTypes.LBRACE);
    return lBrace != null ? lBrace.getPsi() : null;
  }

  private static class AddMissingBranchesFix implements LocalQuickFix {
    @Override
    @NotNull
    public String getFamilyName() {
      return "Create missing branches";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The element itself counts (strict is false), so a descriptor on the keyword (editor) or on
      // the statement (batch) both find the switch.
      final JSSwitchStatement statement = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSSwitchStatement.class, false);
      if (statement == null) return;
      final JSCaseClause[] clauses = statement.getCaseClauses();
      // New clauses go after the last existing case, or right after the opening brace when the
      // body has none.
      PsiElement anchor = clauses.length > 0 ? clauses[clauses.length - 1] : findLBrace(statement);
      // Without a place to insert, the switch is left unchanged.
      if (anchor == null) return;
      if (clauses.length > 0) {
        // The last existing clause must not fall through into the new ones.
        final JSCaseClause lastClause = clauses[clauses.length - 1];
        final JSSourceElement[] statements = lastClause.getStatementListItems();
        final JSSourceElement lastStatement = statements.length > 0 ? statements[statements.length - 1] : null;
        // Break, return, throw and continue end the clause. Any other last statement gets a break,
        // and so does an empty clause (lastStatement is null).
        if (!(lastStatement instanceof JSBreakStatement || lastStatement instanceof JSReturnStatement ||
              lastStatement instanceof JSThrowStatement || lastStatement instanceof JSContinueStatement)) {
          lastClause.add(JSPsiElementFactory.createJSStatement("break;", statement));
        }
      }
      // The new cases share one body: they fall through to a break added after the last of them.
      final List<String> missing = getMissingVariants(statement);
      for (int i = 0; i < missing.size(); i++) {
        final JSCaseClause clause = createCaseClause(missing.get(i), statement);
        if (i == missing.size() - 1) {
          // Only the last new clause gets a break. For example, missing 'b' and 'c' yields "case
          // 'b': case 'c': break;".
          clause.add(JSPsiElementFactory.createJSStatement("break;", statement));
        }
        // The anchor moves to the inserted copy, so the clauses keep the order of the variants.
        anchor = statement.addAfter(clause, anchor);
      }
    }
  }
}
