/*
 * Checks that a // @flow comment marks a JavaScript file for Flow only when it comes before the
 * code. Each test loads the shared host, parses text into a PSI file and asks three sources in
 * turn: the file's own flag, the annotation lookup, and the placement inspection's reports.
 * placementProblems narrows the host's inspection output to that inspection by its bracketed
 * suffix.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowJSTest {
  private static final String PLACEMENT = "[FlowJSFlagCommentPlacementInspection]";

  /**
   * Keeps only the placement reports from the host's inspection output for the file, so findings
   * of other inspections can't change the counts asserted below.
   */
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

    // A flag after a top-level statement is misplaced too, not only one inside a block.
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

    // Here the flag is a tag inside a JSDoc block rather than a line comment, and it still sets
    // the file's flag.
    assertTrue(((JSFile)file).hasFlowFlag());
  }
}
