/*
 * Flags top-level CommonJS export assignments in ES6-compatible code, such as `exports.foo = ...`,
 * `module.exports.foo = ...` and `module.exports = ...`. For each plain `=` assignment the visitor
 * takes the dotted name on the left, strips the `exports` or `module.exports` prefix with
 * isExport, and decides from what remains whether a quick fix can be offered. Forms that cannot
 * map to a single ES6 export are only highlighted.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertModuleExportToExportInspection extends JSInspection implements ES6CoolRefactoring {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    PsiElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSAssignmentExpression(@NotNull JSAssignmentExpression assignment) {
        if (!ES6CoolRefactoring.isEs6Compatible(assignment)) return; 
        final List<String> nameParts = checkAssignmentGetDefinitionReference(assignment);
        if (nameParts == null) return;

        final List<String> exportedNameParts = isExport(nameParts, false);
        if (exportedNameParts == null) return;
        final String exportedEntity = exportedNameParts.isEmpty() ? null : exportedNameParts.get(0);
        // Highlight only for a bare `exports = ...`, for nested names like `exports.a.b = ...`,
        // and for `prototype`, `constructor` or names starting with `[`. For example,
        // `module.exports.foo = x` leaves `[foo]`, so the fix is offered with `foo`;
        // `module.exports = x` leaves an empty list and a null entity.
        boolean onlyHighlight = "exports".equals(nameParts.get(0)) && exportedNameParts.isEmpty()
                                || exportedNameParts.size() > 1
                                || !exportedNameParts.isEmpty() && ("prototype".equals(exportedEntity) || "constructor".equals(exportedEntity) ||
                                                              exportedEntity != null && exportedEntity.startsWith("["));

        JSExpression expression = assignment.getDefinitionExpression().getExpression();
        // Cannot be null here, because checkAssignmentGetDefinitionReference returned null for any
        // assignment without a definition expression.
        assert expression != null;
        if (onlyHighlight) {
          holder.registerProblem(expression,
                                 JSBundle.message("js.convert.module.exports.into.es6.export.inspection.text")

          );
        } else {
          holder.registerProblem(expression,
                                 JSBundle.message("js.convert.module.exports.into.es6.export.inspection.text"),
                                 new ES6ConvertModuleExportToExportQuickFix(assignment, exportedEntity));
        }
      }
    };
    return visitor;
  }

  /**
   * Accepts only top-level assignments that stand as a statement or as an operand of a comma
   * expression, so the inner assignment in `x = exports.a = 1` is not treated as an export.
   */
  static boolean checkContext(@NotNull JSAssignmentExpression assignment) {
    if (!ES6ConvertRequireIntoImportInspection.checkElementIsOnTopLevel(assignment)) return false;
    PsiElement parent = assignment.getParent();
    return parent instanceof JSSourceElement
           || parent instanceof JSCommaExpression;
  }

  private static List<String> checkAssignmentGetDefinitionReference(@NotNull JSAssignmentExpression assignment) {
    // Only plain `=` counts, so compound forms like `+=` are ignored; the left side must be a
    // definition with both a target expression and an initializer.
    if (assignment.getOperationSign() != JSTokenTypes.EQ) return null;
    JSDefinitionExpression definition = assignment.getDefinitionExpression();
    if (definition == null || definition.getInitializerOrStub() == null || definition.getExpression() == null) return null;

    if (!checkContext(assignment)) return null;

    return JSSymbolUtil.getReferenceParts(definition.getExpression());
  }

  @Nullable
  static List<String> checkAssignmentToBeExport(@NotNull JSAssignmentExpression assignment) {
    List<String> nameParts = checkAssignmentGetDefinitionReference(assignment);
    if (nameParts == null) return null;
    return isExport(nameParts, true);
  }

  @Nullable
  private static List<String> isExport(@NotNull final List<String> nameParts, final boolean ignoreShortDefaultExport) {
    if ("exports".equals(nameParts.get(0))) {
      return ignoreShortDefaultExport && nameParts.size() == 1
             ? null
             : nameParts.subList(1, nameParts.size());
    } else if ("module".equals(nameParts.get(0)) && nameParts.size() > 1 && "exports".equals(nameParts.get(1))) {
      return nameParts.subList(2, nameParts.size());
    }
    return null;
  }
}
