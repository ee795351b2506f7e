/*
 * Runs the JavaScript access-check inspection, as registered for the parsed file's language, over
 * a file that reads a JSDoc-private member from outside the object. It then checks the problems
 * collected. A recursive walking visitor hands each element to the inspection's visitor and then
 * descends into that element's children.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSAccessibilityCheckInspectionTest {
  @Test
  void theAccessCheckRegisteredForJavaScriptChecksTheReferencesOfAFile() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      var o = {
        /** @private */
        secret: 1
      };
      o.secret;
      """);
    // Picks the access check from all local inspections registered for the language; orElseThrow
    // fails the test if it isn't there.
    LocalInspectionTool tool = new LanguageExtension<LocalInspectionTool>("com.intellij.localInspection").allForLanguage(file.getLanguage())
      .stream().filter(JSAccessibilityCheckInspection.class::isInstance).findFirst().orElseThrow();
    // The false means not on the fly: results are collected as in a batch run.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = tool.buildVisitor(holder, false);
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Each element is visited first, and then super walks on into its children, so every
        // element reaches the inspection once.
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    // a JSDoc-private member is reported when it is found through the indexes, which find nothing here (see the README)
    assertEquals(List.of(), holder.getResults());
  }
}
