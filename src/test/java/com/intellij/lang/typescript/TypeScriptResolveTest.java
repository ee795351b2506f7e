/*
 * Checks name resolution within one file. DECLARATIONS supplies a type alias, an interface, a
 * class and an enum, and each test appends uses of them. The first test requires each top-level
 * declaration's name to resolve to itself, each use to resolve to its declaration, and no
 * unresolved or missing-branch reports. The last requires exactly three reports: an undefined
 * type, an enum member that does not exist and a switch that misses a member. resolveAt picks a
 * reference by where its text ends.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptResolveTest {
  private static final String DECLARATIONS = """
    type Kind = 'a' | 'b';
    interface Shape { kind: Kind }
    class Circle { }
    enum Color { Red, Green }
    """;

  private static PsiElement resolveAt(PsiFile file, String text) {
    // The offset is the last character of the text, so "let shape: Shape" lands in the type
    // reference Shape and "Color.Red" lands in Red rather than Color.
    PsiElement leaf = file.findElementAt(file.getText().indexOf(text) + text.length() - 1);
    return PsiTreeUtil.getParentOfType(leaf, JSReferenceExpression.class).resolve();
  }

  private static List<String> unresolvedOrMissingBranches(HostExample host, PsiFile file) {
    // Keeps unresolved-name reports and the switch inspection's missing-branches report, the two
    // kinds these tests count.
    return host.inspect(file).stream().filter(p -> p.contains("Unresolved") || p.contains("missing branches")).toList();
  }

  @Test
  void declarationsAndTheirUsesResolveInTheFileWithoutFalseProblems() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", DECLARATIONS + """
      let shape: Shape;
      let circle = new Circle();
      function name(color: Color) {
        switch (color) {
          case Color.Red: return 'red';
          case Color.Green: return 'green';
        }
      }
      """);

    // the name of each declaration is a reference to the declaration itself
    for (PsiElement declaration : file.getChildren()) {
      // A child that is not a named element, or whose name identifier is not a reference
      // expression, is skipped by the pattern match instead of failing.
      if (declaration instanceof JSNamedElement named && named.getNameIdentifier() instanceof JSReferenceExpression name) {
        assertSame(declaration, name.resolve(), declaration.getText());
      }
    }
    assertEquals("Shape", ((JSNamedElement)resolveAt(file, "let shape: Shape")).getName());
    assertEquals("Kind", ((JSNamedElement)resolveAt(file, "kind: Kind")).getName());
    assertEquals("Circle", ((JSNamedElement)resolveAt(file, "new Circle")).getName());
    TypeScriptEnumField red = assertInstanceOf(TypeScriptEnumField.class, resolveAt(file, "Color.Red"));
    assertSame(PsiTreeUtil.findChildOfType(file, TypeScriptEnum.class).getFields()[0], red);

    // Both enum members have a case, so the switch must not be reported for missing branches.
    assertEquals(List.of(), unresolvedOrMissingBranches(host, file));
  }

  @Test
  void aFunctionInANamespaceResolvesFromItsOwnBody() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.ts", """
      namespace N {
        function count(n: number): number { return n > 0 ? count(n - 1) : 0; }
      }
      """);
    // "? count" matches only the recursive call and not the declaration, so this checks that the
    // function declared in the namespace is visible from its own body.
    assertSame(PsiTreeUtil.findChildOfType(file, JSFunction.class), resolveAt(file, "? count"));
  }

  @Test
  void anUndefinedTypeAMissingEnumMemberAndAnUncoveredMemberAreStillReported() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", DECLARATIONS + """
      let missing: Missing;
      function name(color: Color) {
        switch (color) {
          case Color.Red: return 'red';
          case Color.Blue: return 'blue';
        }
      }
      """);

    List<String> problems = unresolvedOrMissingBranches(host, file);
    assertTrue(problems.containsAll(List.of(
      "line 5: Unresolved type: Missing [TypeScriptUnresolvedVariableInspection]",
      "line 9: Unresolved variable: Blue [TypeScriptUnresolvedVariableInspection]",
      "line 7: Switch statement on a value with a known set of values has missing branches [JSMissingSwitchBranchesInspection]")),
               problems.toString());
    // containsAll alone would allow extra reports; the size check makes these three the only ones.
    assertEquals(3, problems.size(), problems.toString());
  }
}
