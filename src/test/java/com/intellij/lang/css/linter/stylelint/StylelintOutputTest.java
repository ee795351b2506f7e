package com.intellij.lang.css.linter.stylelint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks how stylelint's JSON output turns into linter errors.
 */
class StylelintOutputTest {
  /** What `stylelint --formatter json --stdin-filename a.css` prints for a file with three problems (stylelint 17). */
  private static final String OUTPUT = """
    [{"source":"/p/a.css","deprecations":[],"invalidOptionWarnings":[],"parseErrors":[],"errored":true,"warnings":[\
    {"line":5,"column":3,"endLine":5,"endColumn":5,"rule":"block-no-empty","severity":"warning","text":"Empty block (block-no-empty)"},\
    {"line":2,"column":10,"endLine":2,"endColumn":13,"rule":"color-no-invalid-hex","severity":"error","text":"Invalid hex color \\"#ff\\" (color-no-invalid-hex)"},\
    {"line":3,"column":3,"endLine":3,"endColumn":7,"rule":"property-no-unknown","severity":"error","text":"Unknown property \\"colr\\" (property-no-unknown)"}]}]
    """;

  @Test
  void theJsonThatStylelintPrintsBecomesProblems() throws Exception {
    List<JSLinterError> errors = new StylelintResultParser().parse(OUTPUT);

    assertEquals(3, errors.size());
    JSLinterError empty = errors.get(0);
    // stylelint counts from 1, the problems from 0
    assertEquals(4, empty.getLine());
    // Column 3 becomes 2.
    assertEquals(2, empty.getColumn());
    assertEquals("Empty block (block-no-empty)", empty.getDescription());
    // "warning" maps to WARNING.
    assertEquals(HighlightSeverity.WARNING, empty.getLinterSeverity());
    JSLinterError hex = errors.get(1);
    assertEquals("2:10 Invalid hex color \"#ff\" (color-no-invalid-hex)", hex.toString());
    // "error" is left to the inspection's own level
    assertNull(hex.getLinterSeverity());
    assertEquals("3:3 Unknown property \"colr\" (property-no-unknown)", errors.get(2).toString());
  }

  @Test
  void cleanEmptyAndUnreadableOutputs() throws Exception {
    StylelintResultParser parser = new StylelintResultParser();
    // nothing printed: no result to show
    assertNull(parser.parse(" \n"));
    // a clean run
    assertEquals(List.of(), parser.parse("[]"));
    assertEquals(List.of(), parser.parse("""
      [{"source":"/p/c.css","deprecations":[],"invalidOptionWarnings":[],"parseErrors":[],"errored":false,"warnings":[]}]"""));
    // text that is no JSON (the runner then shows it as it is)
    assertNull(parser.parse("Error: No configuration provided for /p/a.css"));
    // JSON of another shape, or a warning without its place, is an error of its own
    Exception error = assertThrows(Exception.class, () -> parser.parse("{\"warnings\":[]}"));
    // The message stays the same whatever part of the shape was wrong.
    assertEquals("Stylelint result parsing error", error.getMessage());
    // A warning without line and column is rejected the same way.
    assertThrows(Exception.class, () -> parser.parse("[{\"warnings\":[{\"text\":\"Unknown word\",\"severity\":\"error\"}]}]"));
  }
}
