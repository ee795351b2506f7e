/*
 * Reports holes in array literals, that is an empty element followed by a comma as in [1,,2], and
 * offers two fixes: delete the empty element together with its comma, or put undefined in its
 * place. Array literals that are the target of a destructuring assignment are skipped, because
 * there a hole skips an element of the source. The visitor walks the literal's direct children and
 * skips whitespace and comments, so that each element is compared with the next meaningful
 * sibling.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConsecutiveCommasInArrayLiteralInspection extends JSInspection {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.consecutive.commas.in.array.literal.inspection.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
        if (JSDestructuringUtil.parentIsDestructuringAssignmentLHS(node)) return;

        // Advances by the skipped-to sibling at the bottom of the loop, so whitespace and comments
        // are never examined as child except when one is the first child.
        for (PsiElement child = node.getFirstChild(); child != null;) {
          PsiElement nextSibling = child.getNextSibling();

          while (nextSibling instanceof PsiWhiteSpace || nextSibling instanceof PsiComment) {
            nextSibling = nextSibling.getNextSibling();
          }

          // The last meaningful child has no successor and is never checked.
          if (nextSibling != null) {
            final ASTNode astNode = child.getNode();
            // An EMPTY_EXPRESSION node marks a position with no expression between separators.
            if (astNode.getElementType() == JSElementTypes.EMPTY_EXPRESSION) {
              // Scans the raw AST forward to the comma after the hole; if no comma follows,
              // nothing is reported.
              ASTNode next = astNode.getTreeNext();
              while(next != null && next.getElementType() != JSTokenTypes.COMMA) next = next.getTreeNext();

              if (next != null) {
                // The highlighted range runs from the hole to one character past the start of the
                // next meaningful child, so it covers that child's first character. The removal
                // fix deletes the nodes from the empty element through the comma found above.
                holder.registerProblem(
                  node,
                  new TextRange(child.getStartOffsetInParent(), nextSibling.getStartOffsetInParent() + 1),
                  JSBundle.message("js.consecutive.commas.in.array.literal.inspection.message"),
                  JSFixFactory.getInstance().removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", false, astNode.getPsi(), next.getPsi()),
                  new InsertUndefinedFix(child)
                );
              }
            }
          }
          child = nextSibling;
        }
      }
    };

    return visitor;
  }

  /**
   * Acts on the empty element it was created with, both as a quick fix and as an intention.
   */
  public static class InsertUndefinedFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected InsertUndefinedFix(@Nullable final PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Only startElement, the hole, is replaced; endElement is not used.
      replaceWithUndefined(startElement);
    }

    /**
     * Builds an undefined expression in the context of the given element and returns the element
     * that replace puts into the tree in its place.
     */
    public static PsiElement replaceWithUndefined(@NotNull PsiElement startElement) {
      return startElement.replace(JSPsiElementFactory.createJSExpression("undefined", startElement));
    }

    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.consecutive.commas.in.array.literal.inspection.insert.undefined");
    }

    @NotNull
    @Override
    public String getFamilyName() {
      // The family name is the same text as the action text.
      return getText();
    }
  }
}
