/*
 * Reports empty bodies of the parts of a JavaScript try statement that subclasses pick, under the
 * error-handling group. The visitor takes each try statement and asks getStatementsToValidate
 * which statements to check. It tests each one with isEmpty and reports the element returned by
 * getErrorElement. Subclasses can override skipWithComments so that bodies holding only comments
 * are not reported.
 */
package com.ixretro.inspectjs.exception;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.ixretro.inspectjs.BaseInspectionVisitor;
import com.ixretro.inspectjs.JSGroupNames;
import com.ixretro.inspectjs.JavaScriptInspection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class EmptyTryPartJSInspectionBase extends JavaScriptInspection {

  @Override
  public @NotNull String getGroupDisplayName() {
    return JSGroupNames.ERRORHANDLING_GROUP_NAME;
  }

  @Override
  public BaseInspectionVisitor buildVisitor() {
    return new Visitor();
  }

  private class Visitor extends BaseInspectionVisitor {
    @Override
    public void visitJSTryStatement(JSTryStatement jsTryStatement) {
      super.visitJSTryStatement(jsTryStatement);
      for (JSStatement statement : getStatementsToValidate(jsTryStatement)) {
        if (isEmpty(statement)) {
          final PsiElement errorElement = getErrorElement(statement, jsTryStatement);
          // A statement with no parent gives a null element, so nothing is reported for it.
          if (errorElement != null) registerError(errorElement);
        }
      }
    }
  }

  protected abstract Collection<JSStatement> getStatementsToValidate(JSTryStatement tryStatement);

  // Highlights the first child of the enclosing clause, i.e. its keyword.
  protected PsiElement getErrorElement(JSStatement statement, final JSTryStatement tryStatement) {
    final PsiElement parent = statement.getParent();
    return parent == null ? null : parent.getFirstChild();
  }

  /**
   * The default false means a body with only comments still counts as empty; override it to return
   * true to exempt such bodies.
   */
  protected boolean skipWithComments() {
    return false;
  }

  protected boolean isEmpty(final JSStatement body) {
    if (body instanceof JSEmptyStatement) return !skipWithComments() || !hasComments(body);
    if (body instanceof JSBlockStatement) {
      final JSBlockStatement block = (JSBlockStatement)body;
      final JSSourceElement[] statements = block.getStatementListItems();
      return statements.length == 0 && (!skipWithComments() || !hasComments(body));
    }
    // Any other kind of statement, such as a lone expression, is never treated as empty.
    return false;
  }

  private static boolean hasComments(final JSStatement body) {
    // Walks the whole subtree, so a comment at any depth counts.
    return SyntaxTraverser.psiTraverser(body).filter(PsiComment.class).isNotEmpty();
  }
}
