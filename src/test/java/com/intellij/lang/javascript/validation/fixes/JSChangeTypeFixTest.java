package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.lang.typescript.inspections.TypeScriptValidateTypesInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSChangeTypeFixTest {
  @Test
  void theFixOfAnInitializerOfAnotherTypeNamesTheVariableAndTheTypeAndItsFamilyReadsPlain() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "let n: number = 'x';\n");
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = new TypeScriptValidateTypesInspection().buildVisitor(holder, false);
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    List<String> changeTypeFixes = new ArrayList<>();
    for (ProblemDescriptor problem : holder.getResults()) {
      for (QuickFix<?> fix : problem.getFixes()) {
        if (fix instanceof JSChangeTypeFix) changeTypeFixes.add(((JSChangeTypeFix)fix).getText() + " / " + fix.getFamilyName());
      }
    }
    assertEquals(List.of("Change the type of 'n' to 'string' / Change type"), changeTypeFixes);
  }
}
