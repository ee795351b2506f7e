package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNonStrictModeUsedInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.strict.mode.inspection.name");
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSFile(final JSFile file) {
        // The second argument only fills the placeholder of the message text, telling a whole file
        // apart from an embedded script.
        checkHasUseStrict(file, "File");
      }

      @Override
      public void visitJSEmbeddedContent(JSEmbeddedContent embeddedContent) {
        checkHasUseStrict(embeddedContent, "Script");
      }

      private void checkHasUseStrict(final JSExecutionScope executionScope, @NotNull final String element) {
        if (asksForUseStrict(executionScope) && !JSResolveUtil.hasUseStrictPragma(executionScope)) {
          final LocalQuickFix fix = JSFixFactory.getInstance().insertUseStrict(executionScope);
          holder.registerProblem(executionScope, JSBundle.message("js.strict.mode.inspection.error", element), fix);
        }
      }

      @Override
      public void visitJSExpressionStatement(JSExpressionStatement node) {
        if (JSPsiImplUtils.isUseStrictStatement(node)) {
          final JSExecutionScope executionScope = PsiTreeUtil.getParentOfType(node, JSExecutionScope.class);
          // The pragma of a file or script that the inspection asks for it is never redundant.
          if (JSResolveUtil.isEcmaScript5(executionScope) && !asksForUseStrict(executionScope)) {
            final LocalQuickFix fix = JSFixFactory.getInstance().removeASTNodeFix("js.strict.mode.remove.pragma", node);
            holder.registerProblem(node, JSBundle.message("js.strict.mode.inspection.redundant.pragma"), fix);
          }
        }
      }
    };
  }

  /**
   * A file or script of a plain JavaScript dialect that is not ES6 is asked for the pragma; a null
   * dialect means the scope is skipped rather than reported.
   */
  private static boolean asksForUseStrict(@Nullable JSExecutionScope executionScope) {
    if (!(executionScope instanceof JSFile) && !(executionScope instanceof JSEmbeddedContent)) return false;
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(executionScope);
    return dialect != null && dialect.isJavaScript() && !dialect.isECMA6;
  }
}
