/*
 * Flags assignments written as "x =+ y", where "=" is immediately followed by a unary plus, and
 * offers a fix that rewrites them to "x += y". The visitor reports only when the right operand is
 * a prefix plus and the node just before it is the operator token itself. The quick fix holds the
 * assignment and rewrites it in two steps.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSSuspiciousEqPlusInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSAssignmentExpression(JSAssignmentExpression node) {
        // Keeps the base visitor's handling of the assignment before this check runs.
        super.visitJSAssignmentExpression(node);
        JSExpression rOp = node.getROperand();
        // Only a right operand that is a prefix expression with a "+" sign can be the "=+" typo;
        // anything else, such as "x = -y", is skipped.
        if (!(rOp instanceof JSPrefixExpression) || ((JSPrefixExpression)rOp).getOperationSign() != JSTokenTypes.PLUS) return;

        // If whitespace separates "=" from "+", as in "x = +y", the previous sibling is that
        // whitespace rather than the operator, so no problem is reported.
        PsiElement lOp = rOp.getPrevSibling();
        ASTNode opNode = node.getOperationNode();
        if (opNode == null) {
          return;
        }
        PsiElement op = opNode.getPsi();

        // "=" directly followed by a unary "+" (x =+ y) probably meant "+="
        if (lOp == op) {
          // The range is relative to the assignment and spans the two characters "=+". In "a =+
          // b", "=" is at offset 2, so the range is 2 to 4.
          int eqStart = op.getStartOffsetInParent();
          holder.registerProblem(node, new TextRange(eqStart, eqStart + 2), JSBundle.message("js.suspicious.eq.plus.inspection.desc"), new LocalQuickFix[]{new ReplaceWithPlusEqFix(node)});
        }
      }
    };
  }

  private static class ReplaceWithPlusEqFix extends LocalQuickFixOnPsiElement {
    private ReplaceWithPlusEqFix(JSAssignmentExpression node) {
      super(node);
    }

    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.suspicious.eq.plus.fix.name");
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // startElement is the assignment given to the constructor, so the cast holds.
      JSAssignmentExpression assignment = (JSAssignmentExpression)startElement;
      JSPrefixExpression rOp = (JSPrefixExpression)Objects.requireNonNull(assignment.getROperand());
      // Turns "+y" into "y" first, which drops the unary plus from the right operand.
      rOp.replace(rOp.getExpression());
      // Then swaps the "=" token for "+=", turning "x = y" into "x += y".
      Objects.requireNonNull(assignment.getOperationNode())
        .getPsi()
        .replace(JSChangeUtil.createTokenElement(assignment, JSTokenTypes.PLUSEQ, "+="));
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      // Returns the same message as getText, so the fix's name and its family name match.
      return JSBundle.message("js.suspicious.eq.plus.fix.name");
    }
  }
}
