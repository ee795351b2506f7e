/*
 * Checks the missing-semicolon quick fix. It builds a problem descriptor on the first declaration
 * of a ruleset whose last declaration has no semicolon, applies the fix twice, and expects exactly
 * one semicolon right after "red", before the newline.
 */
package com.intellij.psi.css.inspections.fixes;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssQuickFixesTest {
  @Test
  void aMissingSemicolonIsInsertedOnceAfterTheDeclaration() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.css", "a { color: red\n}");
    CssDeclaration declaration = PsiTreeUtil.findChildOfType(file, CssDeclaration.class);
    CssInsertMissingSemicolonQuickFix fix = new CssInsertMissingSemicolonQuickFix();
    // The declaration is both the start and end element of the problem, and the description is
    // empty because only the fix is exercised.
    ProblemDescriptor problem = new InspectionManager(host.getProject())
      .createProblemDescriptor(declaration, declaration, "", ProblemHighlightType.GENERIC_ERROR_OR_WARNING, true, fix);
    fix.applyFix(host.getProject(), problem);
    // The second application must leave the text unchanged, so the fix has to notice the semicolon
    // it already added.
    fix.applyFix(host.getProject(), problem);
    assertEquals("a { color: red;\n}", file.getText());
  }
}
