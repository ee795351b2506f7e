/*
 * Removes an assignment whose value is never read, choosing by the kind of the start element. An
 * assignment expression that is a whole statement is deleted or reduced to its value when that
 * value may have effects; a nested one is replaced by its value. A variable or destructuring
 * element loses its initializer, or, for a whole unused destructuring, its entire declaration
 * statement. mayHaveSideEffects decides whether the right-hand side must be kept.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes an assignment whose value is never read: the assignment statement goes (its value stays as
 * a statement when it may do something, like a call), a nested assignment gives way to its value,
 * and a declaration loses its initializer.
 */
public class RemoveUnusedAssignmentFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Consulted only when the start element is a destructuring element.
   */
  private final boolean myWholeDestructuring;

  /**
   * @param element              the assignment expression or the variable declaration
   * @param wholeDestructuring   the assignment destructures a value none of whose parts is read, so
   *                             the whole destructuring goes
   */
  public RemoveUnusedAssignmentFix(@NotNull PsiElement element, boolean wholeDestructuring) {
    super(element);
    myWholeDestructuring = wholeDestructuring;
  }

  @NotNull
  @Override
  public String getText() {
    return "Remove redundant assignment";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    if (startElement instanceof JSAssignmentExpression) {
      final JSAssignmentExpression assignment = (JSAssignmentExpression)startElement;
      final JSExpression value = assignment.getROperand();
      final PsiElement parent = assignment.getParent();
      // The assignment is a statement of its own, e.g. "x = foo();" becomes "foo();" while "x =
      // 1;" is deleted outright.
      if (parent instanceof JSExpressionStatement) {
        if (value != null && mayHaveSideEffects(value)) {
          parent.replace(JSPsiElementFactory.createJSStatement(value.getText() + ";", parent));
        }
        else {
          // Also taken when the right operand is missing, as in incomplete code.
          parent.delete();
        }
      }
      else if (value != null) {
        // A nested assignment gives way to its value, e.g. f(x = g()) becomes f(g()); the value is
        // copied because it is a child of the node being replaced.
        assignment.replace(value.copy());
      }
    }
    else if (startElement instanceof JSVariable || startElement instanceof JSDestructuringElement) {
      final PsiElement statement = startElement.getParent();
      // The whole statement goes only when it declares nothing but this destructuring, so other
      // declarations in the same statement survive.
      if (myWholeDestructuring && startElement instanceof JSDestructuringElement && statement instanceof JSVarStatement &&
          ((JSVarStatement)statement).getDeclarations().length == 1) {
        statement.delete();
        return;
      }
      // Otherwise only the initializer goes, e.g. "let x = 1;" becomes "let x;".
      JSRefactoringUtil.removeInitializer((JSInitializerOwner)startElement);
    }
  }

  /**
   * Walks the whole expression tree but does not enter nested functions, whose bodies do not run
   * here, and reports calls, assignments, postfix operations and prefix ++ or --. For example
   * "function() { foo(); }" counts as free of effects, "i++" does not, and a prefix such as "-x"
   * or "!x" is not counted.
   */
  private static boolean mayHaveSideEffects(@NotNull JSExpression expression) {
    return SyntaxTraverser.psiTraverser(expression).forceIgnore(e -> e instanceof JSFunction).traverse()
      .filter(e -> e instanceof JSCallLikeExpression || e instanceof JSAssignmentExpression || e instanceof JSPostfixExpression ||
                   e instanceof JSPrefixExpression && (((JSPrefixExpression)e).getOperationSign() == JSTokenTypes.PLUSPLUS ||
                                                       ((JSPrefixExpression)e).getOperationSign() == JSTokenTypes.MINUSMINUS)).isNotEmpty();
  }
}
