/*
 * Checks the blocks that the registered JavaScript formatting model builder makes: their text,
 * indents, spacing between neighbours, wraps and alignments. It does this under default and edited
 * code style settings, for JavaScript, TypeScript and ES6 files. Each test first parses a file,
 * which sets the shared myFile; rootBlock, text, find and spacing all read that field, so parse
 * must come before them. find searches the block tree for a block by its text, and spacing prints
 * the Spacing between two adjacent children in a short form that the tests compare with the
 * constants.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class JSFormatterTest {
  /**
   * Spacing in the form spacing returns it: exactly one space and no line break between the two
   * blocks.
   */
  private static final String SAME_LINE_ONE_SPACE = "minSpaces=1,maxSpaces=1,minLineFeeds=0";
  /**
   * Same form, with no space at all between the blocks.
   */
  private static final String SAME_LINE_NO_SPACE = "minSpaces=0,maxSpaces=0,minLineFeeds=0";

  /**
   * Set by each parse call; the helpers cut block text ranges out of its text, so it must be the
   * file the blocks were built from.
   */
  private PsiFile myFile;

  @Test
  void theRegisteredBuilderBuildsBlocksWithIndentsAndSpacing() throws Exception {
    String text = """
      function f(a,b){
      if(a) return b;
      }
      """;
    // CodeStyle.getSettings gives the settings in effect for the file, so this test checks the
    // defaults.
    Block root = rootBlock(CodeStyle.getSettings(parse(text)));
    Block function = root.getSubBlocks().get(0);
    assertEquals("function f(a,b){\nif(a) return b;\n}", text(function));
    Block body = find(function, "{\nif(a) return b;\n}");
    Block statement = find(body, "if(a) return b;");
    assertEquals(Indent.Type.NORMAL, statement.getIndent().getType());
    assertEquals(Indent.Type.NONE, body.getSubBlocks().get(0).getIndent().getType());
    // By default the first statement of a body goes on a new line, at least one line feed after
    // "{".
    assertEquals("minSpaces=0,maxSpaces=0,minLineFeeds=1", spacing(body, "{", "if(a) return b;"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(function, "(a,b)", body));
    assertEquals(SAME_LINE_NO_SPACE, spacing(function, "f", "(a,b)"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(find(function, "(a,b)"), ",", "b"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(statement, "if", "("));
  }

  @Test
  void theSpacingAndIndentFollowTheCodeStyleSettings() throws Exception {
    String text = """
      f(a, b + c, {x: 1});
      switch (a) {
      case 1:
      g(); // done
      }
      """;
    parse(text);
    // The edits go to a clone, and only the clone is passed to rootBlock.
    CodeStyleSettings settings = CodeStyle.getSettings(myFile).clone();
    CommonCodeStyleSettings common = settings.getCommonSettings(JSLanguageUtil.getLanguageDialect(myFile));
    common.SPACE_AFTER_COMMA = false;
    common.SPACE_AROUND_ADDITIVE_OPERATORS = false;
    common.SPACE_BEFORE_METHOD_CALL_PARENTHESES = true;
    common.INDENT_CASE_FROM_SWITCH = false;
    settings.getCustomSettings(JSCodeStyleSettings.class).SPACES_WITHIN_OBJECT_LITERAL_BRACES = true;
    Block root = rootBlock(settings);

    Block call = find(root, "f(a, b + c, {x: 1})");
    assertEquals(SAME_LINE_ONE_SPACE, spacing(call, "f", "(a, b + c, {x: 1})"));
    Block arguments = find(call, "(a, b + c, {x: 1})");
    assertEquals(SAME_LINE_NO_SPACE, spacing(arguments, ",", "b + c"));
    assertEquals(SAME_LINE_NO_SPACE, spacing(find(arguments, "b + c"), "+", "c"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(find(arguments, "{x: 1}"), "{", "x: 1"));

    // The switch text runs from "switch" to the last "}" in the source, which is the closing brace
    // of the switch.
    Block switchBlock = find(root, text.substring(text.indexOf("switch"), text.lastIndexOf('}') + 1));
    assertEquals(Indent.Type.NONE, find(switchBlock, "case 1:\ng();").getIndent().getType());
    // a comment at the end of a line stays on it, at least one space after the code
    assertEquals("minSpaces=1,maxSpaces=" + Integer.MAX_VALUE + ",minLineFeeds=0", spacing(switchBlock, "case 1:\ng();", "// done"));
  }

  @Test
  void theHeaderOfALoopContinuesAndItsBodyIsIndented() throws Exception {
    String text = """
      for (var i = 0;
           i < 3;
           i++) x(i);
      """;
    Block loop = rootBlock(CodeStyle.getSettings(parse(text))).getSubBlocks().get(0);
    List<String> indents = new ArrayList<>();
    for (Block child : loop.getSubBlocks()) {
      // Each entry is the child's text and its printed indent, for example "x(i); NORMAL" for the
      // loop body.
      indents.add(text(child) + " " + child.getIndent());
    }
    // Only the header parts inside the parentheses continue; the keyword and both parentheses have
    // no indent.
    assertEquals(List.of("for NONE", "( NONE", "var i = 0 CONTINUATION", "; CONTINUATION", "i < 3 CONTINUATION", "; CONTINUATION",
                         "i++ CONTINUATION", ") NONE", "x(i); NORMAL"), indents);
  }

  @Test
  void typeScriptConstructsTakeTheirOwnRules() throws Exception {
    String text = """
      let d = v as T;
      type G<T> = T[];
      """;
    // The ".ts" name makes the file TypeScript, so its own constructs get their blocks.
    Block root = rootBlock(CodeStyle.getSettings(parse("a.ts", text)));
    Block asExpression = find(root, "v as T");
    assertEquals(SAME_LINE_ONE_SPACE, spacing(asExpression, "v", "as"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(asExpression, "as", "T"));
    Block alias = find(root, "type G<T> = T[];");
    assertEquals(SAME_LINE_NO_SPACE, spacing(alias, "G", "<T>"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(alias, "<T>", "="));
    assertEquals(SAME_LINE_NO_SPACE, spacing(alias, "T[]", ";"));
  }

  @Test
  void theTypeAssertionSettingPutsSpacesWithinTheAngleBrackets() throws Exception {
    parse("a.ts", "let d = <T>v;\n");
    CodeStyleSettings settings = CodeStyle.getSettings(myFile).clone();
    settings.getCustomSettings(TypeScriptCodeStyleSettings.class).SPACE_WITHIN_TYPE_ASSERTION = true;
    Block cast = find(rootBlock(settings), "<T>v");
    assertEquals(SAME_LINE_ONE_SPACE, spacing(cast, "<", "T"));
    assertEquals(SAME_LINE_ONE_SPACE, spacing(cast, "T", ">"));
    assertEquals(SAME_LINE_NO_SPACE, spacing(cast, ">", "v"));
  }

  @Test
  void anAsyncArrowFunctionTakesTheAsyncArrowParenthesesSetting() throws Exception {
    parse("a.es6", "var q = async (a) => a;\n");
    CodeStyleSettings settings = CodeStyle.getSettings(myFile).clone();
    settings.getCommonSettings(JSLanguageUtil.getLanguageDialect(myFile)).SPACE_BEFORE_METHOD_PARENTHESES = true;
    settings.getCustomSettings(JSCodeStyleSettings.class).SPACE_BEFORE_ASYNC_ARROW_LPAREN = false;
    Block arrow = find(rootBlock(settings), "async (a) => a");
    assertEquals(SAME_LINE_NO_SPACE, spacing(arrow, "async", "(a)"));
    // A new root is built after the change so the check runs on blocks made with the updated
    // setting.
    settings.getCustomSettings(JSCodeStyleSettings.class).SPACE_BEFORE_ASYNC_ARROW_LPAREN = true;
    arrow = find(rootBlock(settings), "async (a) => a");
    assertEquals(SAME_LINE_ONE_SPACE, spacing(arrow, "async", "(a)"));
  }

  @Test
  void theArgumentsOfACallTakeTheCallArgumentsWrap() throws Exception {
    parse("f(a, b);\n");
    CodeStyleSettings settings = CodeStyle.getSettings(myFile).clone();
    settings.getCommonSettings(JSLanguageUtil.getLanguageDialect(myFile)).CALL_PARAMETERS_WRAP = CommonCodeStyleSettings.WRAP_ALWAYS;
    Block arguments = find(rootBlock(settings), "(a, b)");
    // With WRAP_ALWAYS each argument carries a wrap object.
    assertNotNull(find(arguments, "a").getWrap());
    assertNotNull(find(arguments, "b").getWrap());
  }

  @Test
  void anArgumentKeepsTheAlignmentItIsGiven() throws Exception {
    parse("f(a, // first\n  b);\n");
    Block arguments = find(rootBlock(CodeStyle.getSettings(myFile)), "(a, // first\n  b)");
    assertNotNull(find(arguments, "// first").getAlignment());
  }

  private PsiFile parse(String text) throws Exception {
    return parse("a.js", text);
  }

  private PsiFile parse(String name, String text) throws Exception {
    myFile = HostExample.loaded().parse(name, text);
    return myFile;
  }

  /** The root block of the parsed file, as the registered formatting model builder makes it for its model. */
  private Block rootBlock(CodeStyleSettings settings) {
    // The builder is looked up through the formatter extension point for the file's language and
    // cast to the JavaScript builder to reach its block factory.
    LanguageExtension<FormattingModelBuilder> formatters = new LanguageExtension<>("com.intellij.lang.formatter");
    JavascriptFormattingModelBuilder builder = (JavascriptFormattingModelBuilder)formatters.forLanguage(myFile.getLanguage());
    assertNotNull(builder, "no formatter registered for " + myFile.getLanguage());
    // REFORMAT mode with the file's dialect; the root block gets the file node and null for every
    // remaining argument.
    return builder.createBlockFactory(settings, JSLanguageUtil.getLanguageDialect(myFile), FormattingMode.REFORMAT)
      .createBlock(myFile.getNode(), null, null, null, null, null);
  }

  private String text(Block block) {
    // A block's text is its range cut out of myFile's text, so blocks built from another file
    // would give wrong text.
    return block.getTextRange().substring(myFile.getText());
  }

  /** The first block, depth first, whose text is the given one. */
  private Block find(Block parent, String text) {
    Block found = findOrNull(parent, text);
    if (found == null) throw new AssertionError("no block '" + text + "' in '" + text(parent) + "'");
    return found;
  }

  private Block findOrNull(Block parent, String text) {
    // Depth first in pre-order: a child whose text matches is returned before its own children are
    // searched, so when a block and its only child have the same text, the outer one is found.
    for (Block child : parent.getSubBlocks()) {
      Block found = text(child).equals(text) ? child : findOrNull(child, text);
      // The first match ends the search; null means that no block below parent has that text.
      if (found != null) return found;
    }
    return null;
  }

  private String spacing(Block parent, String left, Object right) {
    List<Block> children = parent.getSubBlocks();
    // Each pair of neighbours, at i-1 and i, is tried in turn, so a parent with fewer than two
    // children always reaches the error.
    for (int i = 1; i < children.size(); i++) {
      Block second = children.get(i);
      // right is compared by identity when it is a Block, and by text otherwise.
      if (text(children.get(i - 1)).equals(left) && (right instanceof Block ? second == right : text(second).equals(right))) {
        // The wrapper is removed from the printed Spacing, so "<Spacing:
        // minSpaces=1,maxSpaces=1,minLineFeeds=0>" comes back as SAME_LINE_ONE_SPACE; a null
        // spacing comes back as "null".
        return String.valueOf(parent.getSpacing(children.get(i - 1), second)).replace("<Spacing: ", "").replace(">", "");
      }
    }
    throw new AssertionError("no neighbours '" + left + "', '" + right + "' in '" + text(parent) + "'");
  }
}
