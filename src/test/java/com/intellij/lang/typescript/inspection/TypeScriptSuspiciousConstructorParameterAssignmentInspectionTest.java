package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.typescript.inspections.TypeScriptSuspiciousConstructorParameterAssignmentInspection;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeScriptSuspiciousConstructorParameterAssignmentInspectionTest {
  @Test
  void qualifyWithThisWritesTheFieldAndEnds() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "class P { constructor(private x: number) { x = 2; } }\n");
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = new TypeScriptSuspiciousConstructorParameterAssignmentInspection().buildVisitor(holder, false);
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    ProblemDescriptor problem = holder.getResults().get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(host.getProject(), problem);
    PsiDocumentManager.getInstance(host.getProject()).commitAllDocuments();
    assertEquals("class P { constructor(private x: number) { this.x = 2; } }\n", file.getText());
  }
}
