/*
 * Reports var statements that are not at the start of their enclosing function body and offers a
 * fix that moves them there. With the option off, a leading run of var statements and of elements
 * that are not statements counts as the start, so any var in that run passes. With it on, only the
 * function's very first statement passes, and the fix is told to build a single var statement. The
 * inspection is off by default and reports at weak warning level.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDeclarationsAtScopeStartInspection extends JSInspection {

  public static final String SHORT_NAME = calcShortNameFromClass(JSDeclarationsAtScopeStartInspection.class);

  /**
   * Bound by name to the checkbox in createOptionsPanel, so the string there must match this
   * field's name.
   */
  @SuppressWarnings({"PublicField"}) public boolean myMakeSingleVarStatement = false;

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.declarations.at.scope.start.inspection");
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.make.single.var.statement"), this, "myMakeSingleVarStatement");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSVarStatement(final JSVarStatement node) {
        PsiElement firstFunctionStatement = findContainingFunctionFirstStatement(node);
        // When no first statement is found for the enclosing function, the var statement is not
        // reported.
        if (firstFunctionStatement == null) return;

        if (!myMakeSingleVarStatement) {
          // Walks forward past leading var statements and non-statement siblings, stopping at this
          // node or at the first other statement; for the body `var a; var b; foo(); var c;` the
          // walk stops at b when b is visited (no report) and at foo() when c is visited
          // (reported).
          while (firstFunctionStatement != null &&
                 firstFunctionStatement != node &&
                 (firstFunctionStatement instanceof JSVarStatement || !(firstFunctionStatement instanceof JSStatement))) {
            firstFunctionStatement = firstFunctionStatement.getNextSibling();
          }
        }
        if (firstFunctionStatement == node) return;

        // The fix receives the option so it knows whether to merge the declarations into one
        // statement.
        final LocalQuickFix action =
          JSFixFactory.getInstance().jsMoveToScopeStartIntentionAction(myMakeSingleVarStatement);
        holder.registerProblem(node, JSBundle.message("js.declaration.is.not.at.scope.start"), action);
      }
    };
  }

  @Nullable
  public static JSStatement findContainingFunctionFirstStatement(@Nullable PsiElement element) {
    // A non-strict lookup, so an element that is itself a function counts as its own container.
    final JSFunction jsFunction = PsiTreeUtil.getParentOfType(element, JSFunction.class, false);
    return JSPsiImplUtils.findFirstFunctionStatement(jsFunction);
  }
}
