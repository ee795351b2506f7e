/*
 * Flags unqualified references, in dialects that support import declarations, that resolve to
 * exactly one valid TypeScript global module export declaration, and offers
 * TypeScriptAddImportStatementFix to import the name instead. In module files (external modules or
 * JSX) the reference is reported as a normal warning. In other files it is reported only as
 * information, and only in on-the-fly highlighting, so batch runs skip it. The visitor checks the
 * reference shape, processUnqualifiedReferenceExpression resolves it, and
 * processGlobalModuleExportDeclaration picks the severity and registers the fix.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.typescript.intentions.TypeScriptAddImportStatementFix;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

public class TypeScriptUMDGlobalInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(TypeScriptUMDGlobalInspection.class);

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSReferenceExpression(@NotNull JSReferenceExpression node) {
        final DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
        // Qualified references such as ns.x are skipped, as is any dialect without import
        // declarations, since the fix would add an import statement.
        if (node.getQualifier() == null && dialect != null && dialect.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
          processUnqualifiedReferenceExpression(holder, node);
        }
      }
    };
  }

  private static void processUnqualifiedReferenceExpression(@NotNull ProblemsHolder holder, @NotNull JSReferenceExpression node) {
    ResolveResult[] results = node.multiResolve(false);

    // Unresolved or ambiguous references are ignored; only a single resolve result is examined.
    if (results.length != 1) return;

    final ResolveResult result = results[0];
    if (result.isValidResult()) {
      final PsiElement element = result.getElement();

      if (element instanceof TypeScriptGlobalModuleExportDeclaration) {
        processGlobalModuleExportDeclaration(holder, node, (TypeScriptGlobalModuleExportDeclaration)element);
      }
    }
  }

  private static void processGlobalModuleExportDeclaration(@NotNull ProblemsHolder holder,
                                                           @NotNull JSReferenceExpression context,
                                                           @NotNull TypeScriptGlobalModuleExportDeclaration exportDeclaration) {
    boolean isCurrentFileModule = ES6PsiUtil.isExternalModule(context.getContainingFile()) || DialectDetector.isJSX(context);

    // Outside a module file the problem is registered only in on-the-fly mode, as INFORMATION, so
    // batch inspection reports only module files.
    if (!holder.isOnTheFly() && !isCurrentFileModule) {
      return;
    }

    ProblemHighlightType type =
      isCurrentFileModule ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : ProblemHighlightType.INFORMATION;

    // The filter overrides isValidContext to accept every context, so the added import is not
    // limited by the default filter's context check.
    ES6ImportAction.DefaultElementFilter filter = new ES6ImportAction.DefaultElementFilter() {
      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return true;
      }
    };

    TypeScriptAddImportStatementFix fix = new TypeScriptAddImportStatementFix(exportDeclaration.getName(), context, false, filter);
    holder.registerProblem(context, JSBundle.message("typescript.reference.to.umd.global"), type, fix);
  }
}
