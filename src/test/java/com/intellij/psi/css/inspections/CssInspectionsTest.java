/*
 * Runs CSS inspections over stylesheets and compares their problem text. Most tests go through the
 * host's inspect, which yields lines of the form "line N: message [Inspection]". One test drives
 * CssInvalidPropertyValueInspection's visitor directly, on the fly, to see its HTML message. The
 * last test writes stylesheets to a temporary directory and calls
 * CssInspectionsUtil.checkForProperlyResolving with an element built in place that points at a
 * ruleset in another file.
 */
package com.intellij.psi.css.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.inspections.invalid.CssInvalidPropertyValueInspection;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssInspectionsTest {
  /**
   * The angle brackets of <color> appear as HTML entities even in the host's plain problem lines.
   */
  private static final String COLOR_EXPECTED =
    "Invalid value. Expected: &lt;color&gt; | [initial | inherit | unset | revert] [CssInvalidPropertyValueInspection]";

  /**
   * JUnit gives each test its own fresh temporary directory.
   */
  @TempDir
  Path dir;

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
    // The third argument true builds the holder for on-the-fly checking, matching the true passed
    // to buildVisitor.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(file.getProject()), file, true);
    PsiElementVisitor visitor = new CssInvalidPropertyValueInspection().buildVisitor(holder, true, new LocalInspectionToolSession(file));
    // Every element in the file is visited. Returning true keeps the walk going to the end.
    PsiTreeUtil.processElements(file, element -> {
      element.accept(visitor);
      return true;
    });
    // On the fly, the description template is HTML, with the expected <color> in bold red.
    assertEquals(List.of("<html>Invalid value. Expected: <span style='font-weight: bold; color: rgb(255,0,0);'>&lt;color&gt;</span>" +
                         " | [initial | inherit | unset | revert]</html>"),
                 holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList());
  }

  @Test
  void aTargetInAnotherStylesheetResolvesProperlyWhenTheReferringFileImportsIt() throws Exception {
    Files.writeString(dir.resolve("a.css"), "@import \"b.css\";\n.a { color: red }");
    Files.writeString(dir.resolve("b.css"), ".b { color: red }");
    Files.writeString(dir.resolve("c.css"), ".c { color: red }");
    PsiManager manager = PsiManager.getInstance(HostExample.loaded().open(dir));
    CssRuleset a = firstRuleset(manager, "a.css");
    // a.css imports b.css, so a target in b raises no problem.
    assertEquals(List.of(), properlyResolvingProblems(a, firstRuleset(manager, "b.css")));
    // c.css is not imported by a.css, so the given message "not imported" is reported once.
    assertEquals(List.of("not imported"), properlyResolvingProblems(a, firstRuleset(manager, "c.css")));
  }

  /** The first ruleset written in the file (not one of its imports). */
  private CssRuleset firstRuleset(PsiManager manager, String name) {
    // findChildOfType returns the first ruleset in the file's own tree.
    return PsiTreeUtil.findChildOfType(manager.findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile())), CssRuleset.class);
  }

  /** The problems of an element in the ruleset whose one reference resolves to the target. */
  private static List<String> properlyResolvingProblems(CssRuleset ruleset, PsiElement target) {
    // The element in place reports the ruleset as its parent and has one immediate reference that
    // resolves to the target.
    PsiElement element = new FakePsiElement() {
      @Override
      public PsiElement getParent() {
        return ruleset;
      }

      @Override
      public PsiReference[] getReferences() {
        return new PsiReference[]{new PsiReferenceBase.Immediate<>(this, target)};
      }
    };
    PsiFile file = ruleset.getContainingFile();
    // Unlike the on-the-fly test, this holder is built with false.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(file.getProject()), file, false);
    CssInspectionsUtil.checkForProperlyResolving(element, ruleset, holder, "not imported");
    // Only description templates are compared, so an empty list means nothing was reported.
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  private static List<String> inspect(String text) throws Exception {
    HostExample host = HostExample.loaded();
    // Each call parses the text as a.css through the loaded host and returns its problem lines.
    return host.inspect(host.parse("a.css", text));
  }
}
