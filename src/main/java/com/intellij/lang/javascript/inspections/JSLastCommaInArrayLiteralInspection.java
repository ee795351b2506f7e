/*
 * Flags a trailing comma before the closing bracket of an array literal, except in TypeScript or
 * ES6 code. The plain fix deletes the comma. When an empty slot sits just before that comma, a
 * second fix is used: it first fills the slot with `undefined` and then deletes the comma, so the
 * element count stays the same.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLastCommaInArrayLiteralInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.last.comma.in.array.literal.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSArrayLiteralExpression(final JSArrayLiteralExpression node) {
        if (DialectDetector.isTypeScript(node) || DialectDetector.isES6(node)) {
          return;
        }
        final PsiElement child = findErrorNode(node);
        if (child != null) {
          if (!DialectDetector.isActionScript(node)) {
            // Outside ActionScript, an array literal that is the operand of unary minus, such as
            // `-[1,]`, is not reported.
            JSPrefixExpression prefixExpr = ObjectUtils.tryCast(node.getParent(), JSPrefixExpression.class);
            if (prefixExpr != null && prefixExpr.getOperationSign() == JSTokenTypes.MINUS) {
              return;
            }
          }
          // Whitespace and comments before the comma are skipped. If an elision lies directly
          // before it, as in `[1, ,]` (length 2), removing the comma alone would give `[1,]`
          // (length 1). Filling the hole first gives `[1, undefined]`, which is still length 2.
          final ASTNode prev = TreeUtil.skipWhitespaceAndComments(child.getNode().getTreePrev(), false);
          final LocalQuickFixAndIntentionActionOnPsiElement fix;
          if (prev != null && prev.getElementType() == JSElementTypes.EMPTY_EXPRESSION) {
            fix = new RemoveCommaAndInsertUndefined(prev.getPsi());
          }
          else {
            fix = JSFixFactory.getInstance().removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", child);
          }
          holder.registerProblem(
            child,
            JSBundle.message("javascript.validation.message.unneeded.comma"), fix
          );
        }
      }
    };
    return visitor;
  }

  @Nullable
  public static PsiElement findErrorNode(@NotNull JSArrayLiteralExpression node) {
    // The last child is the closing bracket, and the node just before it, after skipping
    // whitespace and comments backwards, must be a comma. For `[]` that node is the opening
    // bracket, so the result is null.
    final PsiElement lastChild = node.getLastChild();
    final PsiElement child = lastChild != null ? lastChild.getPrevSibling() : null;

    if (child == null) {
      return null;
    }

    final ASTNode childNode = TreeUtil.skipWhitespaceAndComments(child.getNode(), false);
    if (childNode != null && childNode.getElementType() == JSTokenTypes.COMMA) {
      return childNode.getPsi();
    }

    return null;
  }

  private static class RemoveCommaAndInsertUndefined extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected RemoveCommaAndInsertUndefined(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The tree has been edited at this point, so the parent is taken from the new `undefined`
      // element. The trailing comma is then looked up again on the updated array instead of being
      // kept from when the problem was registered.
      final PsiElement undefined = JSConsecutiveCommasInArrayLiteralInspection.InsertUndefinedFix.replaceWithUndefined(startElement);
      final PsiElement parent = undefined.getParent();
      if (parent instanceof JSArrayLiteralExpression) {
        PsiElement comma = findErrorNode((JSArrayLiteralExpression)parent);
        // Replacing the empty slot leaves the trailing comma in place, so it is expected to be
        // found again.
        assert comma != null;
        JSFixFactory.getInstance().removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", comma)
          .invoke(project, file, editor, comma, comma);
      }
    }

    @Override
    @NotNull
    public String getText() {
      return JSBundle.message("javascript.validation.message.remove.unneeded.comma.fix");
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return getText();
    }
  }
}
