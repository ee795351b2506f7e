/*
 * Checks that the NaN-comparison inspection reports x !== NaN and that its first fix rewrites the
 * comparison as a negated isNaN call. The inspection's visitor runs over every element through a
 * walking visitor, and the first fix of the first problem is applied. After the commit, the text
 * and the PSI tree are both checked.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSComparisonWithNaNInspectionTest {
  @Test
  void theFixWritesIsNaNCallsIntoTheDocumentAndTheCommitReparsesThem() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "if (x !== NaN) f();\n");
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    // The inspection is constructed directly rather than looked up through an extension point.
    PsiElementVisitor visitor = new JSComparisonWithNaNInspection().buildVisitor(holder, false);
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    // get(0) throws when nothing was reported, which fails the test; the cast below assumes the
    // first fix is a LocalQuickFix.
    ProblemDescriptor problem = holder.getResults().get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(host.getProject(), problem);
    // the host commits the documents that a fix has edited
    PsiDocumentManager.getInstance(host.getProject()).commitAllDocuments();
    assertEquals("if (!isNaN(x)) f();\n", file.getText());
    // A call expression for isNaN(x) now exists in the tree, which shows that the new text was
    // reparsed and not only written.
    assertEquals("isNaN(x)", PsiTreeUtil.findChildOfType(file, JSCallExpression.class).getText());
  }
}
