package com.intellij.psi.css.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.inspections.invalid.CssInvalidPropertyValueInspection;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssInspectionsTest {
  /**
   * The batch text keeps the HTML escapes, while on the fly the same message comes wrapped in html
   * with the type in bold red.
   */
  private static final String COLOR_EXPECTED =
    "Invalid value. Expected: &lt;color&gt; | [initial | inherit | unset | revert] [CssInvalidPropertyValueInspection]";

  @Test
  void anInvalidPropertyValueIsReported() throws Exception {
    assertEquals(List.of("line 3: " + COLOR_EXPECTED), inspect("""
      a {
        width: 10px;
        color: 12px;
      }
      """));
  }

  @Test
  void theValueIsCheckedAgainstTheGrammarOfItsProperty() throws Exception {
    List<String> problems = inspect("""
      a {
        color: inherit;
        color: var(--main);
        --main: 12 zz;
        foo: bar;
        margin: 0 auto !important;
        margin: 1px 2px 3px 4px;
        margin: 1px 2px 3px 4px 5px;
        color: #fff;
        color: #ff;
        z-index: 2;
        z-index: 1.5;
        width: 10;
        -webkit-transition: color 2s;
        -webkit-transition: color blue;
      }
      """);
    // Each problem reads "line N: ..." and substring(5, first colon) gives N. Reported are five
    // margin values, #ff, z-index 1.5, unitless width 10, and blue in a transition. The custom
    // property and foo are not reported.
    assertEquals(List.of(8, 10, 12, 13, 15), problems.stream().map(problem -> Integer.parseInt(problem.substring(5, problem.indexOf(':')))).toList(),
                 String.join("\n", problems));
  }

  @Test
  void anImportAfterARuleIsMisplaced() throws Exception {
    assertEquals(List.of("line 4: Misplaced @import: it must come before all other rules [CssInvalidImportInspection]"), inspect("""
      @charset "utf-8";
      @import "x.css";
      a { color: red }
      @import url(y.css) print;
      """).stream().filter(problem -> problem.endsWith("[CssInvalidImportInspection]")).toList());
  }

  @Test
  void onTheFlyAnInvalidPropertyValueIsReportedAsHtml() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.css", "a { color: 12px; }");
    // true marks the holder as on the fly, which is the mode under test here.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(file.getProject()), file, true);
    PsiElementVisitor visitor = new CssInvalidPropertyValueInspection().buildVisitor(holder, true, new LocalInspectionToolSession(file));
    // The visitor sees only what accept hands it, so every element is walked, and returning true
    // keeps the walk going.
    PsiTreeUtil.processElements(file, element -> {
      element.accept(visitor);
      return true;
    });
    assertEquals(List.of("<html>Invalid value. Expected: <span style='font-weight: bold; color: rgb(255,0,0);'>&lt;color&gt;</span>" +
                         " | [initial | inherit | unset | revert]</html>"),
                 holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList());
  }

  private static List<String> inspect(String text) throws Exception {
    HostExample host = HostExample.loaded();
    return host.inspect(host.parse("a.css", text));
  }
}
