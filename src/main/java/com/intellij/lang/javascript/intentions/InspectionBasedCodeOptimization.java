package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A clean-up step after a transformation: runs an inspection over the changed code, as a batch run,
 * and applies one of its fixes to each problem the fix is offered for, where the reported element
 * passes the condition.
 */
public class InspectionBasedCodeOptimization {
  @NotNull private final LocalInspectionTool myInspection;
  @NotNull private final Class<? extends LocalQuickFix> myFixClass;
  @NotNull private final Condition<? super PsiElement> myCondition;

  public InspectionBasedCodeOptimization(@NotNull LocalInspectionTool inspection,
                                         @NotNull Class<? extends LocalQuickFix> fixClass,
                                         @NotNull Condition<? super PsiElement> condition) {
    myInspection = inspection;
    myFixClass = fixClass;
    myCondition = condition;
  }

  /**
   * Inspects the scope and applies the fixes; false when the scope did not survive them, so that
   * no further step can run on it.
   */
  public boolean perform(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement scope) {
    if (!scope.isValid()) return false;
    // The false flag makes this a batch run rather than an on-the-fly one, for both the holder and
    // the visitor.
    final ProblemsHolder holder = new ProblemsHolder(new InspectionManager(project), file, false);
    final LocalInspectionToolSession session = new LocalInspectionToolSession(file);
    final PsiElementVisitor visitor = myInspection.buildVisitor(holder, false, session);
    // Started and finished enclose the traversal, so an inspection that gathers state during the
    // session can report it when it finishes.
    myInspection.inspectionStarted(session, false);
    // The traverser yields the scope and all of its descendants, so the visitor sees every
    // element.
    for (PsiElement element : SyntaxTraverser.psiTraverser(scope)) {
      element.accept(visitor);
    }
    myInspection.inspectionFinished(session, holder);

    // Fixes are only collected here and applied after all problems are known, so the tree does not
    // change while results are read.
    final List<Runnable> fixes = new ArrayList<>();
    for (ProblemDescriptor descriptor : holder.getResults()) {
      final PsiElement element = descriptor.getPsiElement();
      if (element == null || !myCondition.value(element)) continue;
      final QuickFix<?>[] descriptorFixes = descriptor.getFixes();
      if (descriptorFixes == null) continue;
      for (QuickFix<?> fix : descriptorFixes) {
        if (myFixClass.isInstance(fix)) {
          fixes.add(() -> {
            // A fix applied earlier may have removed this problem's element; in that case the
            // problem is skipped.
            if (descriptor.getPsiElement() != null && descriptor.getPsiElement().isValid()) {
              ((LocalQuickFix)fix).applyFix(project, descriptor);
            }
          });
          // Only the first fix of the wanted class is applied to each problem.
          break;
        }
      }
    }
    if (!fixes.isEmpty()) {
      // All fixes run in a single write action, in the order their problems were reported.
      ApplicationManager.getApplication().runWriteAction(() -> fixes.forEach(Runnable::run));
    }
    // A fix may have replaced the scope, and then this returns false.
    return scope.isValid();
  }
}
