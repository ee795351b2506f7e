/*
 * Records the assignment through a smart pointer and the exported name chosen by whoever creates
 * the fix, then on apply rebuilds the statement as source text and swaps it in. The choice among
 * the three export forms depends only on whether a name was given and on the shape of the right
 * operand. The semicolon follows the code style found for the assignment, so the new statement
 * ends the same way as the file's others.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a CommonJS export into an ES6 one:
 * <pre>
 *   module.exports = value;   export default value;
 *   exports.foo = foo;        export {foo};
 *   exports.foo = value;      export const foo = value;
 * </pre>
 * Only a statement of its own is converted.
 */
class ES6ConvertModuleExportToExportQuickFix implements LocalQuickFix {
  /**
   * A smart pointer lets the fix find the assignment again after edits made between showing the
   * fix and applying it; getElement gives null once it is gone.
   */
  private final SmartPsiElementPointer<JSAssignmentExpression> myAssignmentPointer;
  @Nullable private final String myExportedName;

  /**
   * @param exportedName the name exported by "exports.name = ...", or null for an assignment to the
   *                     exports object itself
   */
  ES6ConvertModuleExportToExportQuickFix(@NotNull JSAssignmentExpression assignment, @Nullable String exportedName) {
    myAssignmentPointer = SmartPointerManager.getInstance(assignment.getProject()).createSmartPsiElementPointer(assignment);
    myExportedName = exportedName;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.module.exports.into.es6.export.inspection.text");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSAssignmentExpression assignment = myAssignmentPointer.getElement();
    // A removed or invalidated assignment makes the fix do nothing rather than edit stale code.
    if (assignment == null || !assignment.isValid()) return;
    final PsiElement statement = assignment.getParent();
    if (!(statement instanceof JSExpressionStatement)) return;
    final JSExpression value = assignment.getROperand();
    // Incomplete code such as "exports.foo =" has no right operand and so nothing to export.
    if (value == null) return;

    final String semicolon = JSCodeStyleSettings.getSemicolon(assignment);
    final String exportText;
    if (myExportedName == null) {
      exportText = "export default " + value.getText() + semicolon;
    }
    else if (value instanceof JSReferenceExpression && ((JSReferenceExpression)value).getQualifier() == null &&
             myExportedName.equals(((JSReferenceExpression)value).getReferenceName())) {
      // Chosen for "exports.foo = foo", where the value is the unqualified name foo itself:
      // exporting the existing binding avoids declaring foo a second time.
      exportText = "export {" + myExportedName + "}" + semicolon;
    }
    else {
      // Any other value, e.g. "exports.foo = bar.baz" gives "export const foo = bar.baz;"; a
      // qualified "x.foo" or a differently named reference also lands here.
      exportText = "export const " + myExportedName + " = " + value.getText() + semicolon;
    }
    // The text is parsed in the statement's context and replaces the whole statement, not just the
    // assignment.
    statement.replace(JSPsiElementFactory.createJSSourceElement(exportText, statement));
  }
}
