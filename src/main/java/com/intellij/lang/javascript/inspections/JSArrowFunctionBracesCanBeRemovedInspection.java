/*
 * Reports ES6 arrow functions whose block body holds one expression statement or return statement,
 * and offers a fix that replaces the whole block with that bare expression. The visitor and
 * ConvertToShorthandFix both call getSingleExpression, so they agree on which bodies qualify. The
 * visitor highlights the redundant token: the `return` keyword, or the opening brace for an
 * expression statement. A body whose expression is an assignment gets only an informational mark
 * in the editor and is not reported in batch runs.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrowFunctionBracesCanBeRemovedInspection extends JSInspection implements ES6CoolRefactoring, CleanupLocalInspectionTool {

  private static class ConvertToShorthandFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected ConvertToShorthandFix(@Nullable final PsiElement element) {
      super(element);
    }

    @Override
    @Nls
    @NotNull
    public String getFamilyName() {
      return JSBundle.message("js.arrow.function.braces.can.be.removed.fix.family.name");
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull final Project project,
                       @NotNull final PsiFile file,
                       @Nullable final Editor editor,
                       @NotNull final PsiElement startElement,
                       @NotNull final PsiElement endElement) {

      // The cast holds because the fix is always built on the visited function expression.
      final JSFunctionExpression arrowFunction = (JSFunctionExpression)startElement;
      final JSBlockStatement body = arrowFunction.getBlock();
      // The body is re-checked here rather than trusted from the highlighting pass, because the
      // file may have changed since then.
      final JSExpression expression = getSingleExpression(body);

      if (body == null || expression == null) {
        return;
      }

      // A multi-line expression is moved onto its own line after the arrow. Object literals are
      // exempt and stay on the arrow's line.
      final boolean shouldPlaceResultOnNewLine = expression.textContains('\n') && !(expression instanceof JSObjectLiteralExpression);
      // Parentheses are added only when the helper reports that the bare expression needs them as
      // an arrow body.
      final JSElement checkedExpression = JSPsiImplUtils.parensAroundArrowFunctionBodyRequired(expression)
                                          ? JSChangeUtil.wrapInParentheses(expression)
                                          : expression;
      final JSElement result = JSChangeUtil.replaceElement(body, checkedExpression);
      if (shouldPlaceResultOnNewLine) {
        // The newline is inserted into the parent just before the new body, so it must run after
        // the replacement.
        JSChangeUtil.addWs(result.getParent().getNode(), result.getNode(), "\n");
      }
      // Reformatting afterwards tidies the whitespace left around the replaced block and the
      // inserted newline.
      FormatFixer.create(result, FormatFixer.Mode.Reformat).fixFormat();
    }
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {

    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSFunctionExpression(final JSFunctionExpression functionExpression) {
        if (ES6CoolRefactoring.isEs6Compatible(functionExpression) && functionExpression.isArrowFunction()) {
          final JSBlockStatement body = functionExpression.getBlock();
          final JSElement expression = getSingleExpression(body);
          // This is the enclosing return or expression statement. It decides which token counts as
          // redundant.
          final JSElement statement = (JSElement)PsiTreeUtil.getParentOfType(expression, JSStatement.class);
          if (body == null || expression == null || statement == null) {
            return;
          }
          // For example, `x => { return x + 1; }` marks `return`, and `x => { f(x); }` marks `{`.
          final ASTNode redundantNode = statement instanceof JSReturnStatement
                                        ? statement.getNode().findChildByType(JSTokenTypes.RETURN_KEYWORD)
                                        : body.getNode().findChildByType(JSTokenTypes.LBRACE);
          if (redundantNode == null) {
            return;
          }

          final ConvertToShorthandFix fix = new ConvertToShorthandFix(functionExpression);

          final String description = JSBundle.message("js.arrow.function.braces.can.be.removed.problem.description");
          final int functionStart = functionExpression.getTextRange().getStartOffset();
          // The range is relative to the function's start. If the function starts at offset 100
          // and `return` at 108, the range is 8 to 14.
          final TextRange redundantRange =
            TextRange.from(redundantNode.getStartOffset() - functionStart, redundantNode.getTextLength());

          final boolean isAssignment = expression instanceof JSAssignmentExpression;
          // Assignments get INFORMATION only in the editor; in batch mode the type is null, so
          // nothing is registered below. All other bodies use LIKE_UNUSED_SYMBOL.
          final ProblemHighlightType type =
            isAssignment ? (holder.isOnTheFly() ? ProblemHighlightType.INFORMATION : null) : ProblemHighlightType.LIKE_UNUSED_SYMBOL;

          if (type != null) {
            holder.registerProblem(functionExpression, description, type, redundantRange, fix);
          }

          // also offer the fix on the part of the function before the redundant token
          if (holder.isOnTheFly()) {
            // The range ends one character before the redundant token. With `return` at relative
            // offset 8, it covers 0 to 7.
            final int leftEdge = redundantNode.getTextRange().getStartOffset() - functionStart - 1;
            holder.registerProblem(functionExpression, description,
                                   ProblemHighlightType.INFORMATION, TextRange.from(0, leftEdge), fix);
          }
        }
      }
    };

    return visitor;
  }

  @Nullable
  public static JSExpression getSingleExpression(@Nullable final JSBlockStatement block) {
    if (block == null) {
      return null;
    }
    PsiElement statement = block;
    while (statement instanceof JSBlockStatement) {
      final List<PsiElement> elements = getStatementsAndComments((JSBlockStatement)statement);
      // A comment beside the statement counts as a second member, so such bodies are never
      // simplified and the comment is not lost.
      if (elements.size() != 1) {
        return null;
      }
      statement = elements.get(0);
    }
    if (statement instanceof JSReturnStatement) {
      return ((JSReturnStatement)statement).getExpression();
    }
    else if (statement instanceof JSExpressionStatement) {
      if (JSPsiImplUtils.isUseStrictStatement(statement)) {
        return null;
      }
      final JSExpression expression = ((JSExpressionStatement)statement).getExpression();
      // Comma expressions are rejected outright rather than returned as a body.
      return expression instanceof JSCommaExpression ? null : expression;
    }
    return null;
  }

  private static List<PsiElement> getStatementsAndComments(@NotNull JSBlockStatement block) {
    // Only source elements and comments are kept, so whitespace and brace tokens do not affect the
    // count.
    return ContainerUtil.filter(block.getChildren(), element -> JSChangeUtil.isSourceElementOrComment(element));
  }
}
