/*
 * Reports unresolved JavaScript variables and properties by plugging a reporter into
 * JSReferenceInspectionVisitor, which finds references and calls back for each unresolved one. The
 * override first drops or escalates each report according to the two option flags, then hands it
 * to the adapter's reportUnresolvedRefProblem. The flags are read on every report, so toggling
 * them affects the next pass.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.validation.JSReferenceInspectionVisitor;
import com.intellij.lang.javascript.validation.JavaScriptReferenceInspectionProblemReporterAdapter;
import com.intellij.psi.PsiElement;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnresolvedVariableInspection extends JSInspection {
  /**
   * When true, unresolved names without a qualifier are raised to error severity; off by default.
   * Both flags are bound to checkboxes by their field names in createOptionsPanel, so renames must
   * update those strings.
   */
  public boolean myStrictlyCheckGlobalDefinitions = false;
  /**
   * When false, only names that are the first child of their parent element are reported.
   */
  public boolean myStrictlyCheckProperties = true;

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.unresolved.variable.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  public JComponent createOptionsPanel() {
    MultipleCheckboxOptionsPanel optionsPanel = new MultipleCheckboxOptionsPanel(this);
    optionsPanel.addCheckbox(JSBundle.message("javascript.strictly.check.global.vars"), "myStrictlyCheckGlobalDefinitions");
    optionsPanel.addCheckbox(JSBundle.message("javascript.strictly.check.object.properties"), "myStrictlyCheckProperties");
    return optionsPanel;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor elementVisitor = new JSReferenceInspectionVisitor(new JavaScriptReferenceInspectionProblemReporterAdapter(holder) {
      @Override
      public void reportUnresolvedVariableError(@NotNull PsiElement referenceNameElement,
                                                @Nullable ProblemHighlightType problemHighlightType,
                                                @NotNull String message, @Nullable List<LocalQuickFix> quickFixes) {
        if (!myStrictlyCheckProperties) {
          final PsiElement parent = referenceNameElement.getParent();

          // Example: for a.b the parent's first child is the qualifier a, not the name b, so the
          // report for b is dropped here.
          if (!parent.getFirstChild().equals(referenceNameElement)) {
            return;
          }
        }

        if (myStrictlyCheckGlobalDefinitions) {
          PsiElement parent = referenceNameElement.getParent();
          // Only an unqualified reference expression is escalated; its incoming highlight type,
          // even a null one, is replaced by ERROR, while qualified references keep the type the
          // visitor passed in.
          if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
            problemHighlightType = ProblemHighlightType.ERROR;
          }
        }

        reportUnresolvedRefProblem(problemHighlightType, quickFixes, referenceNameElement, message);
      }
    });

    return elementVisitor;
  }
}
