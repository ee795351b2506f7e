/*
 * Checks the fold regions that the JavaScript folding builder computes for parsed files. folds
 * renders each region as a string giving the folded text, its placeholder and whether it starts
 * collapsed. The second test changes the shared JSCodeFoldingSettings instance and puts the values
 * back in a finally block. Both tests' expected lists therefore assume those values: methods and
 * one-line functions expanded, imports collapsed.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSFoldingTest {
  /**
   * Builders are looked up by the parsed file's language through the folding builder extension
   * point, the same way the host finds them, rather than constructed here.
   */
  private static final LanguageExtension<JavaScriptFoldingBuilderBase> BUILDERS = new LanguageExtension<>("com.intellij.lang.foldingBuilder");

  @Test
  void functionBodiesCommentsAndObjectLiteralsFold() throws Exception {
    // Regions come in source order: the header comment, collapsed by default; the function body;
    // the object literal, whose placeholder shows its id property; then the two line comments
    // joined into one region.
    assertEquals(List.of("'/* header\\n   of the file */' as '/* header...*/' collapsed",
                         "'{\\n  return {\\n    x: 1,\\n    id: \"a\"\\n  };\\n}' as '{...}'",
                         "'{\\n    x: 1,\\n    id: \"a\"\\n  }' as '{id: \"a\"...}'",
                         "'// one\\n// two' as '// one...'"),
                 folds("a.js", """
                   /* header
                      of the file */
                   function f() {
                     return {
                       x: 1,
                       id: "a"
                     };
                   }
                   // one
                   // two
                   var g = 1;
                   """));
  }

  @Test
  void regionsFollowTheRulesAndTheSettings() throws Exception {
    String text = """
      import a from "a";
      import b from "b";
      /**
       * Adds.
       */
      function add(x) { return x; }
      switch (a) {
        case 1:
          add(1);
      }
      var list = [
        1
      ];
      var h = function (p) {
        return p;
      };
      function two() {
        a();
        b();
      }
      """;
    // The imports fold from after the first import keyword and start collapsed. The switch gets
    // one region for its braces and another for the case body. The array and the function
    // expression body fold, but the one-line add function gets no region.
    assertEquals(List.of("'a from \"a\";\\nimport b from \"b\";' as '...' collapsed",
                         "'/**\\n * Adds.\\n */' as '/** Adds. ...*/'",
                         "'{\\n  case 1:\\n    add(1);\\n}' as '{...}'",
                         "'\\n    add(1);' as '...'",
                         "'[\\n  1\\n]' as '[...]'",
                         "'{\\n  return p;\\n}' as '{...}'",
                         "'{\\n  a();\\n  b();\\n}' as '{...}'"),
                 folds("a.js", text));

    // The instance is shared across the host, so these changes would reach other tests unless they
    // are undone in the finally block.
    JSCodeFoldingSettings settings = JSCodeFoldingSettings.getInstance();
    settings.COLLAPSE_METHODS = true;
    settings.COLLAPSE_IMPORTS = false;
    settings.COLLAPSE_ONE_LINE_FUNCTIONS = true;
    try {
      List<String> folds = folds("a.js", text);
      // With imports no longer collapsed by default, the first region keeps its range and
      // placeholder but loses its collapsed mark.
      assertEquals("'a from \"a\";\\nimport b from \"b\";' as '...'", folds.get(0));
      // a body of one statement is folded around it, once, the function expression's head shown as an arrow
      assertEquals(List.of("'function (p) {\\n  ' as 'p => { ' collapsed", "'\\n}' as ' }' collapsed",
                           "'{\\n  a();\\n  b();\\n}' as '{...}' collapsed"), folds.subList(5, folds.size()));
    }
    finally {
      // Restores exactly the three values the try block changed, which the expectations of the
      // first test depend on.
      settings.COLLAPSE_METHODS = false;
      settings.COLLAPSE_IMPORTS = true;
      settings.COLLAPSE_ONE_LINE_FUNCTIONS = false;
    }
  }

  /**
   * Parses the text with the host and writes each region as 'folded text' as 'placeholder'.
   * Newlines are escaped as \n so that each region fits on one line, and " collapsed" is added
   * when the descriptor says so.
   */
  private static List<String> folds(String name, String text) throws Exception {
    PsiFile file = HostExample.loaded().parse(name, text);
    List<String> result = new ArrayList<>();
    // The document is built from the same text the file was parsed from, so descriptor ranges
    // index straight into text. The false asks for the full pass rather than the quick one.
    for (FoldingDescriptor descriptor : BUILDERS.forLanguage(file.getLanguage()).buildFoldRegions(file, new DocumentImpl(text), false)) {
      // Comparing through Boolean.TRUE.equals counts a null answer as not collapsed.
      result.add("'" + descriptor.getRange().substring(text).replace("\n", "\\n") + "' as '" + descriptor.getPlaceholderText() + "'" +
                 (Boolean.TRUE.equals(descriptor.isCollapsedByDefault()) ? " collapsed" : ""));
    }
    return result;
  }
}
