/*
 * Reports a plain `=` assignment written directly as the condition of a condition-owning
 * statement, such as `if (a = b)`. It offers two fixes that turn the operator into `==` or `===`.
 * Compound assignments like `+=` are ignored because only the EQ sign matches. Each fix edits the
 * assignment's text and swaps in a freshly parsed expression.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JSAssignmentUsedAsConditionInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitJSAssignmentExpression(JSAssignmentExpression node) {
        if (isCondition(node) && node.getOperationSign() == JSTokenTypes.EQ) {
          holder.registerProblem(node, JSBundle.message("js.assignment.used.as.condition.text"),
                                 new JSReplaceWithComparisonFix(node, false),
                                 new JSReplaceWithComparisonFix(node, true));
        }
      }

      private boolean isCondition(@NotNull JSAssignmentExpression node) {
        final PsiElement parent = node.getParent();
        // The node must be the parent's condition itself. An assignment nested deeper inside the
        // condition expression is not reported.
        return parent instanceof JSConditionOwner && ((JSConditionOwner)parent).getCondition() == node;
      }
    };
    return visitor;
  }

  private static class JSReplaceWithComparisonFix extends LocalQuickFixOnPsiElement {
    private final String myNewOperator;

    protected JSReplaceWithComparisonFix(@NotNull PsiElement element, boolean fixType) {
      super(element);
      // true selects strict equality `===`, false selects loose `==`. This gives two distinct
      // fixes on the same node.
      myNewOperator = fixType ? "===" : "==";
    }

    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.assignment.used.as.condition.fix", myNewOperator);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Only a direct EQ child of the assignment is found, so an `=` inside a nested assignment on
      // the right side is left alone.
      final ASTNode eqNode = startElement.getNode().findChildByType(JSTokenTypes.EQ);
      if (eqNode != null) {
        // The token range is converted into an offset within the assignment's own text. If the
        // assignment starts at 50 and `=` is at 52 in `a = b`, the range is 2 to 3, producing `a
        // === b`.
        final TextRange eqRange = eqNode.getTextRange().shiftLeft(startElement.getTextRange().getStartOffset());
        final String newText = StringUtil.replaceSubstring(startElement.getText(), eqRange, myNewOperator);
        // The new expression is created in the context of the old element, then replaces it in the
        // tree.
        JSChangeUtil.replaceExpression((JSExpression)startElement,
                                       JSPsiElementFactory.createJSExpression(newText, startElement));
      }
    }

    @NotNull
    @Override
    public String getFamilyName() {
      // The family name equals the text, so the `==` and `===` fixes stay separate when fixes are
      // grouped by family.
      return getText();
    }
  }
}
