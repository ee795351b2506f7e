package com.intellij.lang.javascript.flow;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.flow.inspections.FlowJSFlagCommentPlacementInspection;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowJSTest {
  private static final String PLACEMENT = "[FlowJSFlagCommentPlacementInspection]";

  private static List<String> placementProblems(HostExample host, PsiFile file) {
    return host.inspect(file).stream().filter(problem -> problem.endsWith(PLACEMENT)).toList();
  }

  @Test
  void aFlowFlagAtTheTopMarksTheFileForFlow() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      // @flow
      function square(n) { return n * n; }
      """);

    assertTrue(((JSFile)file).hasFlowFlag());
    assertTrue(FlowJSAnnotation.hasFlowAnnotation(file));
    assertEquals("// @flow", FlowJSAnnotation.findFlowFlagComment(file).getText());
    assertEquals(List.of(), placementProblems(host, file));
  }

  @Test
  void aFlagInsideTheCodeIsMisplacedAndMarksNothing() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function square(n) {
        // @flow
        return n * n;
      }
      """);

    assertFalse(((JSFile)file).hasFlowFlag());
    assertNull(FlowJSAnnotation.findFlowFlagComment(file));
    assertEquals(1, placementProblems(host, file).size());
    assertTrue(placementProblems(host, file).get(0).startsWith("line 2: "), placementProblems(host, file).toString());

    PsiFile afterCode = host.parse("b.js", "var x = 1;\n// @flow\n");
    assertFalse(((JSFile)afterCode).hasFlowFlag());
    assertEquals(1, placementProblems(host, afterCode).size());
  }

  @Test
  void aDocCommentOfTheFirstDeclarationCountsAsTheFlag() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", """
      /**
       * @flow
       */
      function square(n) { return n * n; }
      """);

    assertTrue(((JSFile)file).hasFlowFlag());
  }

  @Test
  void movingTheFlagOutOfABlockCommentKeepsTheRestOfTheComment() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "var x = 1;\n/* @flow\n * keep me\n */\n");
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = new FlowJSFlagCommentPlacementInspection().buildVisitor(holder, false);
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

    List<String> comments = PsiTreeUtil.findChildrenOfType(file, PsiComment.class).stream().map(PsiElement::getText).toList();
    assertEquals(List.of("// @flow", "/* \n * keep me\n */"), comments);
  }
}
