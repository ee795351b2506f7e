/*
 * Runs the registered JavaScript and TypeScript inspections on small files, and checks the
 * problems they report and the text their LocalQuickFix changes leave. host.inspect gives each
 * problem as "line N: message [InspectionName]". For a single inspection, registered finds the
 * tool registered for the file's language, and problems walks every element of the file with that
 * tool's visitor into a ProblemsHolder. applyFirstFix applies the first LocalQuickFix of the first
 * problem found. Some tests open a temporary folder as a project, so that the file belongs to one.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.flow.inspections.FlowJSFlagCommentPlacementInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.validation.fixes.JSChangeSignatureFix;
import com.intellij.lang.typescript.inspections.TypeScriptSuspiciousConstructorParameterAssignmentInspection;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSInspectionsTest {
  @Test
  void theRegisteredInspectionsFindTheProblemsOfAFile() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function f(x, y) {
        if (x == NaN) return 1;
        if (y !== NaN) return 2;
        var r = x + y;
        return r;
      }
      function g(a) {
        var unused = 1;
        switch (a) {
          case 1: a++;
        }
        if (a = 2) return 3;
        if ((a = 3)) return 4;
      }
      """);
    List<String> problems = host.inspect(file);
    List<String> expected = List.of(
      "line 2: Comparison with NaN is always false [JSComparisonWithNaNInspection]",
      "line 3: Comparison with NaN is always true [JSComparisonWithNaNInspection]",
      "line 4: Local variable 'r' is redundant [UnnecessaryLocalVariableJSInspection]",
      "line 8: Unused local variable unused [JSUnusedLocalSymbolsInspection]",
      "line 9: The 'switch' statement has no 'default' branch [JSMissingSwitchDefaultInspection]",
      "line 12: Assignment is used as a condition [JSAssignmentUsedAsConditionInspection]");
    // containsAll lets other inspections report more problems without failing the test.
    assertTrue(problems.containsAll(expected), problems.toString());
    // an assignment in parentheses is taken as meant
    assertEquals(1, problems.stream().filter(p -> p.endsWith("[JSAssignmentUsedAsConditionInspection]")).count(), problems.toString());
  }

  @Test
  void validCodeGivesNoProblem(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    // in a project at a folder, where the use of a global symbol is looked for
    Path path = Files.writeString(dir.resolve("a.js"), """
      var limit = 10;
      function check(value) {
        var result = value * 2;
        switch (value) {
          case 1: result++; break;
          case 2: result--; break;
          default: result = limit;
        }
        return result;
      }
      check(limit);
      """);
    // The file is looked up through the opened project so that it belongs to it.
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // at the default level (ES5) the file is only told that it is not in strict mode
    assertEquals(List.of("line 1: File does not use strict mode: 'use strict' is missing [JSNonStrictModeUsedInspection]"), host.inspect(file));
  }

  @Test
  void aUseStrictDirectiveIsRedundantOnlyInCodeThatIsAlreadyStrict() throws Exception {
    HostExample host = HostExample.loaded();
    String function = "function f() {\n  'use strict';\n  return 1;\n}\nf();\n";
    // In a strict file, the directive inside f repeats one already in force; it sits on the third
    // line once the file's own directive is prepended.
    List<String> strictFile = host.inspect(host.parse("a.js", "'use strict';\n" + function));
    assertEquals(List.of("line 3: Redundant 'use strict' directive [JSNonStrictModeUsedInspection]"),
                 strictFile.stream().filter(p -> p.endsWith("[JSNonStrictModeUsedInspection]")).toList());
    // Without the file directive the inner one is needed, and the whole file is reported instead.
    List<String> plainFile = host.inspect(host.parse("b.js", function));
    assertEquals(List.of("line 1: File does not use strict mode: 'use strict' is missing [JSNonStrictModeUsedInspection]"),
                 plainFile.stream().filter(p -> p.endsWith("[JSNonStrictModeUsedInspection]")).toList());
  }

  @Test
  void theUseStrictDirectiveThatAFileIsAskedForIsNotRedundant() throws Exception {
    HostExample host = HostExample.loaded();
    // a .js file at the default level (ES5) is asked for the directive, imports or exports or not
    List<String> withDirective = host.inspect(host.parse("a.js", "'use strict';\nexport var a = 1;\n"));
    // With the directive present, this inspection reports nothing, even though the file exports.
    assertEquals(List.of(), withDirective.stream().filter(p -> p.endsWith("[JSNonStrictModeUsedInspection]")).toList());
    List<String> withoutDirective = host.inspect(host.parse("b.js", "export var a = 1;\n"));
    assertEquals(List.of("line 1: File does not use strict mode: 'use strict' is missing [JSNonStrictModeUsedInspection]"),
                 withoutDirective.stream().filter(p -> p.endsWith("[JSNonStrictModeUsedInspection]")).toList());
  }

  @Test
  void anAssignmentToAnUndeclaredNameDefinesItOnlyInCodeThatIsNotStrict() throws Exception {
    HostExample host = HostExample.loaded();
    // In a.js, "total = 1" runs outside strict mode and defines total, so only the t in k is
    // unresolved, because the t in h is a parameter. In b.js, the prepended directive moves every
    // line down by one and makes the assignment define nothing, so both uses of total are reported
    // as well.
    String function = "function f() {\n  total = 1;\n  return total;\n}\nf();\nfunction h(t) { t = 1; }\nfunction k() { return t; }\nh(); k();\n";
    assertEquals(List.of("line 7: Unresolved variable or type: t [JSUnresolvedVariableInspection]"),
                 host.inspect(host.parse("a.js", function)).stream().filter(p -> p.contains("Unresolved")).toList());
    assertEquals(List.of("line 3: Unresolved variable or type: total [JSUnresolvedVariableInspection]",
                         "line 4: Unresolved variable or type: total [JSUnresolvedVariableInspection]",
                         "line 8: Unresolved variable or type: t [JSUnresolvedVariableInspection]"),
                 host.inspect(host.parse("b.js", "'use strict';\n" + function)).stream().filter(p -> p.contains("Unresolved")).toList());
  }

  @Test
  void aSwitchOverEveryValueOfItsTypeNeedsNoDefault() throws Exception {
    HostExample host = HostExample.loaded();
    String text = """
      type T = 'a' | 'b';
      function f(x: T) {
        switch (x) {
          case 'a': break;
          case 'b': break;
        }
      }
      """;
    // The switch is on the third line of the TypeScript text.
    String noDefault = "line 3: The 'switch' statement has no 'default' branch [JSMissingSwitchDefaultInspection]";
    assertFalse(host.inspect(host.parse("a.ts", text)).contains(noDefault));
    // Removing case 'b' leaves 'b' unhandled, so the missing default is reported again.
    List<String> problems = host.inspect(host.parse("a.ts", text.replace("case 'b': break;", "")));
    assertTrue(problems.contains(noDefault), problems.toString());
  }

  @Test
  void theFixOfAnAssignmentUsedAsConditionMakesItAComparison() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function g(a) {
        if (a = 2) return 3;
      }
      """);
    applyFirstFix(JSAssignmentUsedAsConditionInspection.class, file);
    // The = in the condition has become ==.
    assertEquals("""
      function g(a) {
        if (a == 2) return 3;
      }
      """, file.getText());
  }

  @Test
  void theFixOfAnUnresolvedImportCreatesTheFileWithTheImportedClass(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Path path = Files.writeString(dir.resolve("m.es6"), "import Widget from './widget.js';\nnew Widget();\n");
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // The test takes the first problem of the file references inspection and the first
    // LocalQuickFix offered for it.
    ProblemDescriptor problem = problems(JSFileReferencesInspection.class, file).get(0);
    LocalQuickFix fix = (LocalQuickFix)problem.getFixes()[0];
    assertEquals("Create file 'widget.js' with class 'Widget'", fix.getName());
    fix.applyFix(file.getProject(), problem);
    // The new file is written on disk, next to m.es6.
    assertEquals("export default class Widget\n{\n\n}", Files.readString(dir.resolve("widget.js")));
  }

  @Test
  void qualifyWithThisWritesTheFieldAndEnds() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", "class P { constructor(private x: number) { x = 2; } }\n");
    applyFirstFix(TypeScriptSuspiciousConstructorParameterAssignmentInspection.class, file);
    // The commit makes the file's PSI show the edits made to the document.
    PsiDocumentManager.getInstance(host.getProject()).commitAllDocuments();
    assertEquals("class P { constructor(private x: number) { this.x = 2; } }\n", file.getText());
  }

  @Test
  void argumentsOutsideAFunctionIsReportedUnderANameOfItsOwn() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var a = arguments;\n");
    assertEquals(List.of("'arguments' is used outside a function"),
                 problems(JSReferencingArgumentsOutsideOfFunctionInspection.class, file).stream().map(ProblemDescriptor::getDescriptionTemplate).toList());
    // The registered tool's display name differs from the text of the problem it reports.
    assertEquals("Referencing 'arguments' outside of a function", registered(JSReferencingArgumentsOutsideOfFunctionInspection.class, file).getDisplayName());
  }

  @Test
  void replacingASwitchWithAnIfKeepsTheComparedValue() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      switch (a || b) {
        case c:
          d();
          break;
      }
      """);
    applyFirstFix(JSRedundantSwitchStatementInspection.class, file);
    // The switch value a || b is wrapped in parentheses so that === does not bind to b alone.
    assertTrue(file.getText().startsWith("if ((a || b) === c) {"), file.getText());
  }

  @Test
  void aSwitchOfACaseEndingInABreakAndADefaultIsAnIfUnlessTheDefaultFallsThrough() throws Exception {
    HostExample host = HostExample.loaded();
    String cases = "    case 1:\n      g();\n      break;\n";
    String withDefault = "    default:\n      h();\n";
    // With the default after the case that breaks, the switch reads as one if and else, so one
    // problem is reported.
    assertEquals(1, problems(JSRedundantSwitchStatementInspection.class, host.parse("a.js", "switch (x) {\n" + cases + withDefault + "}\n")).size());
    // With the default first, control falls through into case 1, so nothing is reported.
    assertEquals(0, problems(JSRedundantSwitchStatementInspection.class, host.parse("b.js", "switch (x) {\n" + withDefault + cases + "}\n")).size());
  }

  @Test
  void anAwaitOfAValueThatIsNotAPromiseIsRedundantOnceInANestedFunction() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> problems = host.inspect(host.parse("a.ts", "async function outer() {\n  const inner = async () => {\n    const n = await 5;\n" +
                                                            "    return n;\n  };\n  return inner;\n}\nouter();\n"));
    // Only the await of 5 inside the nested arrow function is reported, and only once.
    assertEquals(List.of("line 3: Redundant 'await' of a value that is not a promise [ES6RedundantAwaitInspection]"),
                 problems.stream().filter(p -> p.endsWith("[ES6RedundantAwaitInspection]")).toList());
  }

  @Test
  void movingTheFlowFlagOutOfABlockCommentKeepsTheRestOfTheComment() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "var x = 1;\n/* @flow\n * keep me\n */\n");
    applyFirstFix(FlowJSFlagCommentPlacementInspection.class, file);
    PsiDocumentManager.getInstance(host.getProject()).commitAllDocuments();
    List<String> comments = PsiTreeUtil.findChildrenOfType(file, PsiComment.class).stream().map(PsiElement::getText).toList();
    // The flag becomes a line comment, and the block comment keeps its other lines with "@flow"
    // taken out.
    assertEquals(List.of("// @flow", "/* \n * keep me\n */"), comments);
  }

  @Test
  void parenthesesAreUnnecessaryOnlyWhereTheExpressionReadsTheSameWithoutThem() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", """
      function* g(a, b, c) {
        x = (yield a) + 1;
        y = (a ** b) ** c;
        z = (a * b) * c;
      }
      """);
    // (yield a) and (a ** b) change meaning without their parentheses, because ** groups to the
    // right; (a * b) * c reads the same as a * b * c.
    assertEquals(List.of("(a * b)"),
                 problems(JSRemoveUnnecessaryParenthesesInspection.class, file).stream().map(p -> p.getPsiElement().getText()).toList());
  }

  @Test
  void removingUnnecessaryParenthesesKeepsVoidApartFromItsOperandAndTheCalleeOfANewWrapped() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "x = void(0);\ny = new (f())() + (b);\n");
    // The first LocalQuickFix of every problem is applied, in the order the problems were found.
    for (ProblemDescriptor problem : problems(JSRemoveUnnecessaryParenthesesInspection.class, file)) {
      ((LocalQuickFix)problem.getFixes()[0]).applyFix(host.getProject(), problem);
    }
    // void keeps a space before its operand, and new (f())() keeps its parentheses, because new
    // f()() would construct f and then call the result; only (b) loses them.
    assertEquals("x = void 0;\ny = new (f())() + b;\n", file.getText());
  }

  @Test
  void removingAnUnusedAssignmentKeepsItsValueOnlyWhenItIsAnIncrementOrDecrement() throws Exception {
    HostExample host = HostExample.loaded();
    for (String value : List.of("a++", "--a", "-a")) {
      // x is read once by g, so the later assignment to it is unused.
      PsiFile file = host.parse("a.js", "function f(a) {\n  var x = a;\n  g(x);\n  x = " + value + ";\n  return a;\n}\n");
      applyFirstFix(JSUnusedAssignmentInspection.class, file);
      assertFalse(file.getText().contains("x = " + value), file.getText());
      // For a++ and --a the value must stay behind as a statement of its own; -a has no effect and
      // must vanish.
      assertEquals(!value.equals("-a"), file.getText().contains("\n  " + value + ";\n"), file.getText());
    }
  }

  @Test
  void joiningADeclarationWithAnAssignmentInACallLeavesTheVariableAsTheArgument() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "var x;\nf(x = 1);\n");
    applyFirstFix(JSJoinVariableDeclarationAndAssignmentInspection.class, file);
    // trim drops the trailing line break before the texts are compared.
    assertEquals("var x = 1;\nf(x);", file.getText().trim());
  }

  @Test
  void inliningALiteralNestedInATemplateKeepsItsTextAsItReads() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> inputs = List.of("x = `a${'b`c${d}'}e`;\n",
                                  "x = `a${'b\\\\n\\'c'}e`;\n",
                                  "x = `a${`b\\`c${d}e`}f`;\n",
                                  "x = `a${`b${`c`}d`}e`;\n");
    // An inlined string has its backtick and ${ escaped so they stay text, an inlined template
    // keeps its ${d} live, and only one level of nesting is removed from the last input.
    List<String> expected = List.of("x = `ab\\`c\\${d}e`;\n",
                                    "x = `ab\\\\n\\'ce`;\n",
                                    "x = `ab\\`c${d}ef`;\n",
                                    "x = `ab${`c`}de`;\n");
    for (int i = 0; i < inputs.size(); i++) {
      PsiFile file = host.parse("a.es6", inputs.get(i));
      applyFirstFix(ES6RedundantNestingInTemplateLiteralInspection.class, file);
      assertEquals(expected.get(i), file.getText());
    }
  }

  @Test
  void changingTheSignatureToTheArgumentsOfACallAddsNoParameterAfterARestParameter() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", "function f(a, ...r) {}\nf(1, 2, 3);\n");
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    JSCallExpression call = PsiTreeUtil.findChildOfType(file, JSCallExpression.class);
    // The signature change for f(1, 2, 3) must leave the text as it was, because the rest
    // parameter r already takes the extra arguments.
    new JSChangeSignatureFix(function, call.getArgumentList(), false).invoke(host.getProject(), file, null, function, function);
    assertEquals("function f(a, ...r) {}\nf(1, 2, 3);\n", file.getText());
  }

  private static List<ProblemDescriptor> problems(Class<? extends LocalInspectionTool> toolClass, PsiFile file) {
    // The holder is built with on-the-fly off, matching the buildVisitor call below.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(file.getProject()), file, false);
    PsiElementVisitor visitor = registered(toolClass, file).buildVisitor(holder, false);
    // Each element is given the visitor and then its children are walked, so every element of the
    // file is visited.
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.accept(visitor);
        super.visitElement(element);
      }
    });
    return holder.getResults();
  }

  private static void applyFirstFix(Class<? extends LocalInspectionTool> toolClass, PsiFile file) {
    // Throws when the tool reports nothing, and uses only the first problem and its first
    // LocalQuickFix.
    ProblemDescriptor problem = problems(toolClass, file).get(0);
    ((LocalQuickFix)problem.getFixes()[0]).applyFix(file.getProject(), problem);
  }

  private static LocalInspectionTool registered(Class<? extends LocalInspectionTool> toolClass, PsiFile file) {
    // Returns the first tool registered for the file's language that is an instance of toolClass;
    // orElseThrow fails when none is registered.
    return new LanguageExtension<LocalInspectionTool>("com.intellij.localInspection").allForLanguage(file.getLanguage()).stream()
      .filter(toolClass::isInstance).findFirst().orElseThrow();
  }
}
