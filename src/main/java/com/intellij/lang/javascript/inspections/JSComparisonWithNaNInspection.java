/*
 * Flags ==, ===, != and !== comparisons in which one side is the bare identifier NaN, and offers
 * to replace the whole comparison with an isNaN call. The visitor picks the message by whether the
 * operator is negated and passes that flag to the quick fix. The fix locates the other operand
 * again with the same helper and rewrites the document text.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSComparisonWithNaNInspection extends JSInspection {
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.comparison.with.nan.inspection.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(final JSBinaryExpression node) {
        final IElementType sign = node.getOperationSign();
        // Only the four equality operators are checked; relational comparisons such as < NaN are
        // not reported.
        if (sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE) {
          final JSExpression exprComparedToNaN = findExpressionComparedToNaN(node);
          if (exprComparedToNaN != null) {
            // The negated operators need a leading "!" in the fix, e.g. a !== NaN becomes
            // !isNaN(a).
            final boolean addNot = sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ;
            holder.registerProblem(
              node,
              JSBundle.message(addNot ?  "js.comparison.with.nan.inspection.problem2" : "js.comparison.with.nan.inspection.problem"),
              new JSReplaceWithIsNaNCallQuickFix(addNot)
            );
          }
        }
      }
    };

    return visitor;
  }

  /**
   * Returns the operand on the side opposite NaN, or null if neither side is a reference whose
   * text is exactly NaN. The left side is tested first, so for NaN == NaN the right operand is
   * returned.
   */
  private static JSExpression findExpressionComparedToNaN(final JSBinaryExpression node) {
    final JSExpression lOperand = node.getLOperand();
    final JSExpression rOperand = node.getROperand();

    JSExpression exprComparedToNaN = null;
    // The match is on text, so a qualified reference such as Number.NaN has text "Number.NaN" and
    // is not matched.
    if (lOperand instanceof JSReferenceExpression && "NaN".equals(lOperand.getText())) {
      exprComparedToNaN = rOperand;
    }
    else if (rOperand instanceof JSReferenceExpression && "NaN".equals(rOperand.getText())) {
      exprComparedToNaN = lOperand;
    }
    return exprComparedToNaN;
  }

  static class JSReplaceWithIsNaNCallQuickFix implements LocalQuickFix {
    private final boolean myAddNot;

    JSReplaceWithIsNaNCallQuickFix(boolean addNot) {
      myAddNot = addNot;
    }

    @NotNull
    public String getFamilyName() {
      // The family name embeds "!" for the negated form, so the two variants have different names.
      return JSBundle.message("js.comparison.with.nan.inspection.quickfix", myAddNot ? "!" : "");
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast relies on the problem having been registered on the binary expression itself.
      final JSBinaryExpression node = (JSBinaryExpression) descriptor.getPsiElement();
      final JSExpression expression = findExpressionComparedToNaN(node);
      final PsiFile file = node.getContainingFile();
      // The edit is made on the document text rather than the PSI tree; if the file has no
      // document, the fix does nothing.
      final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document != null) {
        // Replaces the whole comparison with the other operand's text copied verbatim, e.g. x ==
        // NaN becomes isNaN(x) and a + b != NaN becomes !isNaN(a + b).
        document.replaceString(
          node.getTextRange().getStartOffset(),
          node.getTextRange().getEndOffset(),
          (myAddNot ? "!" : "") + "isNaN(" + expression.getText() + ")"
        );
      }
    }
  }
}
