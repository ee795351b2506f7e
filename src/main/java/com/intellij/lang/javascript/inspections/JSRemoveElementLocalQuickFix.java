package com.intellij.lang.javascript.inspections;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes an unused declaration: a variable (with its statement when it is the only one there), a
 * function, a class, a parameter, a property, an import or export part. A variable initializer that
 * may do something, like a call, is kept as a statement of its own.
 */
public class JSRemoveElementLocalQuickFix extends FixAndIntentionAction {
  private final String myElementDescription;

  /**
   * @param elementDescription the kind and name of the element, e.g. "variable 'x'"
   */
  public JSRemoveElementLocalQuickFix(@NotNull String elementDescription) {
    myElementDescription = elementDescription;
  }

  @Override
  @NotNull
  public String getName() {
    return "Remove unused " + myElementDescription;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "Remove unused element";
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, PsiFile file, @Nullable Editor editor) {
    final PsiElement element = getElementToRemove(psiElement);
    // The tree may have changed since the report; an element that is not found or no longer valid
    // is left alone.
    if (element == null || !element.isValid()) return;

    if (element instanceof JSVariable) {
      removeVariable((JSVariable)element);
    }
    else if (element instanceof JSDefinitionExpression) {
      // "a.b = value": the whole assignment statement goes, unless the value may do something.
      final PsiElement assignment = element.getParent();
      // Only a definition that is the left side of an assignment statement is removed; otherwise
      // nothing changes.
      final PsiElement statement = assignment instanceof JSAssignmentExpression ? assignment.getParent() : null;
      if (statement instanceof JSExpressionStatement) {
        final JSExpression value = ((JSAssignmentExpression)assignment).getROperand();
        // For example, "a.b = f();" becomes "f();", while "a.b = 1;" is deleted.
        replaceByValueOrDelete((JSStatement)statement, value);
      }
    }
    else {
      element.delete();
    }
  }

  /**
   * The declaration a reported element stands for: the element itself when it is a declaration, or
   * the declaration whose name it is.
   */
  @Nullable
  private static PsiElement getElementToRemove(@NotNull PsiElement element) {
    if (element instanceof JSNamedElement || element instanceof ES6ExportDefaultAssignment ||
        element instanceof ES6ImportExportDeclarationPart) {
      return element;
    }
    // Climbs from a name to the nearest enclosing declaration or import/export part; gives null
    // when there is none.
    return PsiTreeUtil.getParentOfType(element, JSNamedElement.class, ES6ImportExportDeclarationPart.class);
  }

  private static void removeVariable(@NotNull JSVariable variable) {
    final JSVarStatement statement = variable.getStatement();
    // A variable takes its statement with it only when it is the only one there; in "let a = 1, b
    // = 2" removing a leaves "b = 2".
    if (statement != null && statement.getVariables().length == 1) {
      replaceByValueOrDelete(statement, variable.getInitializer());
    }
    else {
      variable.delete();
    }
  }

  private static void replaceByValueOrDelete(@NotNull JSStatement statement, @Nullable JSExpression value) {
    if (value != null && mayHaveSideEffects(value)) {
      // For example, "let x = init();" becomes "init();".
      statement.replace(JSPsiElementFactory.createJSStatement(value.getText() + ";", statement));
    }
    else {
      statement.delete();
    }
  }

  /**
   * True when the expression holds a call, a new, an assignment or an increment outside of the
   * functions written in it.
   */
  private static boolean mayHaveSideEffects(@NotNull JSExpression expression) {
    // Nested functions are skipped because their bodies do not run when the expression is
    // evaluated, so "() => f()" counts as having no effect. Any postfix expression counts, but a
    // prefix one counts only for ++ and --, so "!x" or "-x" does not.
    return SyntaxTraverser.psiTraverser(expression).forceIgnore(e -> e instanceof JSFunction).traverse().filter(e ->
      e instanceof JSCallLikeExpression || e instanceof JSAssignmentExpression ||
      e instanceof JSPrefixExpression && isIncrement(((JSPrefixExpression)e).getOperationSign()) ||
      e instanceof JSPostfixExpression).isNotEmpty();
  }

  private static boolean isIncrement(@Nullable IElementType sign) {
    return sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS;
  }
}
