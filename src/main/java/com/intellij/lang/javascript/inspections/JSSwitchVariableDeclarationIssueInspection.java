/*
 * Reports a variable declared in one case clause of a switch and used in another. A first pass
 * collects each clause's declarations and the set of their names; a second pass resolves each
 * clause's unqualified references with those names and keeps variables that clause did not
 * declare. Each such variable is reported at its name identifier with both clauses described, plus
 * an extra note for block-scoped ones. With ignoreNonBlockScope set, var-style declarations are
 * left out.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSwitchVariableDeclarationIssueInspection extends JSInspection {
  /**
   * Public field bound by its name to the checkbox built in createOptionsPanel.
   */
  public boolean ignoreNonBlockScope = false;

  @Override
  public @Nullable JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.variable.problems.ignore.desc"),
                                          this,
                                          "ignoreNonBlockScope");
  }

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder,
                                                     @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSSwitchStatement(JSSwitchStatement node) {
        // varNames lets collectUsedVars resolve only references that could hit a switch
        // declaration; declaredVars keeps each clause's own variables.
        Set<String> varNames = new HashSet<>();
        MultiMap<JSCaseClause, JSVariable> declaredVars = MultiMap.createSet();
        for (JSCaseClause clause : node.getCaseClauses()) {
          List<JSVariable> variables = collectDeclaredVars(clause, node);
          for (JSVariable variable : variables) {
            varNames.add(variable.getName());
          }
          declaredVars.put(clause, variables);
        }
        // A separate pass is needed because a use may come in an earlier clause than its
        // declaration.
        for (JSCaseClause clause : node.getCaseClauses()) {
          Set<JSVariable> usedVars = collectUsedVars(clause, varNames);
          // What remains was declared in another clause or outside the switch; outside ones match
          // no clause below and are skipped.
          usedVars.removeAll(declaredVars.get(clause));
          if (!usedVars.isEmpty()) {
            for (JSVariable variable : usedVars) {
              final PsiElement nameIdentifier = variable.getNameIdentifier();
              assert nameIdentifier != null;
              JSCaseClause clauseWhereDeclared = declaredVars.entrySet().stream()
                .filter(e -> e.getValue().contains(variable))
                .map(e -> e.getKey())
                .findFirst()
                .orElse(null);
              if (clauseWhereDeclared == null) continue;
              String desc = JSBundle.message("js.variable.problems.inspection.desc",
                                             variable.getName(), getDesc(clauseWhereDeclared), getDesc(clause));
              // A block-scoped variable declared directly in the switch gets the extra note
              // appended to the message.
              if (variable.hasBlockScope()) {
                desc += ". " + JSBundle.message("js.variable.problems.inspection.desc.ref.error");
              }
              holder.registerProblem(nameIdentifier, desc);
            }
          }
        }
      }

      // Returns "default" or "case " plus the case expression's text, and "???" when there is no
      // clause or no expression.
      private String getDesc(@Nullable JSCaseClause declared) {
        if (declared == null) return "???";
        if (declared.isDefault()) return "default";
        final JSExpression expression = declared.getCaseExpression();
        return expression == null ? "???" : "case " + expression.getText();
      }

      private Set<JSVariable> collectUsedVars(JSCaseClause clause, Set<String> varNames) {
        Set<JSVariable> set = new HashSet<>();
        for (JSSourceElement statement : clause.getStatementListItems()) {
          // Only unqualified references count, so obj.a is not a use of a variable named a.
          SyntaxTraverser.psiTraverser(statement)
            .filter(JSReferenceExpression.class)
            .filter(e -> e.getQualifier() == null)
            .filter(e -> varNames.contains(e.getReferenceName()))
            .map(e -> e.resolve())
            .filter(JSVariable.class)
            .forEach(set::add);
        }
        return set;
      }

      private List<JSVariable> collectDeclaredVars(JSCaseClause clause, JSSwitchStatement switchStatement) {
        List<JSVariable> allVars = new ArrayList<>();
        for (JSSourceElement statement : clause.getStatementListItems()) {
          // Nested function nodes are skipped, so the variables collected do not come from inner
          // functions.
          List<JSVariable> variables = SyntaxTraverser.psiTraverser(statement)
            .forceIgnore(Conditions.instanceOf(JSFunction.class))
            .filter(JSVariable.class).toList();
          for (JSVariable variable : variables) {
            // Non-block-scoped variables are kept unless the option is set; block-scoped ones only
            // when their scope is the switch itself, so a let inside a nested block in a case is
            // left out.
            if (!variable.hasBlockScope()) {
              if (!ignoreNonBlockScope) {
                allVars.add(variable);
              }
              continue;
            }
            final PsiElement declarationScope = variable.getDeclarationScope();
            if (declarationScope == switchStatement) {
              allVars.add(variable);
            }
          }
        }
        return allVars;
      }
    };
  }
}
