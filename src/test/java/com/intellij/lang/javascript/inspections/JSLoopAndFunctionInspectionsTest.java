/*
 * Runs the JavaScript inspections on small parsed snippets and checks which problems they report.
 * Each test loads the host, parses a snippet, and compares the problem lines of one inspection
 * with the expected list.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSLoopAndFunctionInspectionsTest {
  @Test
  void aForOfLoopIsNotAnUnfilteredForInLoop() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.es6", """
      function f(o, g) {
        for (const v of o) { g(v); }
        for (const k in o) { g(k); }
      }
      """);
    assertEquals(List.of("line 3: Possible iteration over unexpected inherited properties: 'for in' without a 'hasOwnProperty' check [JSUnfilteredForInLoopInspection]"), problemsOf(host, file, "JSUnfilteredForInLoopInspection"));
  }

  @Test
  void thisInAFunctionNestedInAFunctionIsCheckedFunctionByFunction() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function Counter() {
        this.count = 0;
        setTimeout(function () { this.count++; }, 10);
        var g = function () { return this; };
      }
      """);
    assertEquals(List.of("line 3: Potentially invalid usage of 'this' [JSPotentiallyInvalidUsageOfThisInspection]"),
                 problemsOf(host, file, "JSPotentiallyInvalidUsageOfThisInspection"));
  }

  @Test
  void aWhileLoopWithoutABodyLeavesTheBranchesAroundItWhole() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.js", """
      function f(a, c) {
        var x;
        if (a) { x = 1; } else { while (c) }
        return x;
      }
      """);
    // The else branch is a while with no body, yet the assignment in the then branch is still seen
    // as read by the return, so nothing is reported.
    assertEquals(List.of(), problemsOf(host, file, "JSUnusedAssignmentInspection"));
  }

  /**
   * Keeps the host's problem strings that contain the inspection name, which the reports end with
   * in brackets. Since this is a substring match, a name contained in another inspection's name
   * would match both.
   */
  private static List<String> problemsOf(HostExample host, PsiFile file, String inspection) {
    return host.inspect(file).stream().filter(problem -> problem.contains(inspection)).toList();
  }
}
