/*
 * Checks the CSS formatter's blocks. Each test builds the root block as the registered formatting
 * model builder would, finds sub-blocks by their exact text, and compares either the spacing
 * between two neighbouring sub-blocks or the indent for a child at the start of a block. Every
 * helper reads block text from the last file that rootBlock parsed, so rootBlock must be called
 * first in each test.
 */
package com.intellij.psi.css.impl.util.editor;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssFormatterTest {
  /**
   * Both constants are a spacing as spacing() prints it, with its "<Spacing: " prefix and closing
   * ">" removed.
   */
  private static final String ONE_SPACE = "minSpaces=1,maxSpaces=1,minLineFeeds=0";
  private static final String NO_SPACE = "minSpaces=0,maxSpaces=0,minLineFeeds=0";

  /**
   * Set by rootBlock. text, find and spacing cut block ranges out of its text, so they only make
   * sense for blocks of the file parsed last.
   */
  private PsiFile myFile;

  @Test
  void theTokensOfASelectorAreSpacedByTheRulesOfTheSelectorAndTheRuleset() throws Exception {
    // The source has no spaces at all, so any space in the expected spacings comes from the
    // formatter. The second line gives a keyframe selector for the last check.
    Block root = rootBlock(".box>p,.note{}\n@keyframes k{50%{}}");
    // Around the comma, the ruleset wants no space before it and one after it, and one space
    // before the opening brace.
    Block ruleset = find(root, ".box>p,.note{}");
    assertEquals(NO_SPACE, spacing(ruleset, ".box>p", ","));
    assertEquals(ONE_SPACE, spacing(ruleset, ",", ".note"));
    assertEquals(ONE_SPACE, spacing(ruleset, ".note", "{"));
    // The child combinator ">" gets one space on each side, even though the source has none.
    Block selector = find(ruleset, ".box>p");
    assertEquals(ONE_SPACE, spacing(selector, ".box", ">"));
    assertEquals(ONE_SPACE, spacing(selector, ">", "p"));
    // a keyframe selector's percent sign stays at its number
    assertEquals(NO_SPACE, spacing(find(root, "50%"), "50", "%"));
  }

  @Test
  void theFeaturesOfAMediaQueryAreSpacedLikeADeclaration() throws Exception {
    // The whole at-rule is a block found under the root. Its comma between the two media types is
    // spaced like a selector list.
    Block media = find(rootBlock("@media print,screen and (max-width:600px){}"), "@media print,screen and (max-width:600px){}");
    assertEquals(ONE_SPACE, spacing(media, ",", "screen"));
    // Inside the parentheses there is no space next to either parenthesis and none before the
    // colon, and one space after the colon, as in "color: red".
    Block expression = find(media, "(max-width:600px)");
    assertEquals(NO_SPACE, spacing(expression, "(", "max-width"));
    assertEquals(NO_SPACE, spacing(expression, "max-width", ":"));
    assertEquals(ONE_SPACE, spacing(expression, ":", "600px"));
    assertEquals(NO_SPACE, spacing(expression, "600px", ")"));
  }

  @Test
  void aChildAtTheStartOfARulesetOrASupportsBlockIsIndented() throws Exception {
    Block root = rootBlock("p{color:red}\n@supports (display:grid){a{}}");
    // getChildAttributes(0) asks for the indent of a child inserted at index 0, that is right
    // after the opening brace. Both the ruleset and the @supports block give the normal indent.
    assertEquals(Indent.getNormalIndent(), find(root, "p{color:red}").getChildAttributes(0).getChildIndent());
    assertEquals(Indent.getNormalIndent(), find(root, "@supports (display:grid){a{}}").getChildAttributes(0).getChildIndent());
  }

  /** The root block of the parsed file, as the registered formatting model builder makes it for its model. */
  private Block rootBlock(String text) throws Exception {
    myFile = HostExample.loaded().parse("a.css", text);
    CssFormattingModelBuilder builder =
      (CssFormattingModelBuilder)new LanguageExtension<FormattingModelBuilder>("com.intellij.lang.formatter").forLanguage(myFile.getLanguage());
    CssFormattingModelBuilder.CssFormattingExtension extension = builder.createExtension(CodeStyle.getSettings(myFile));
    // The extension builds the root block from the file's AST node and is passed in as its own
    // second argument.
    return extension.createRootBlock(myFile.getNode(), extension);
  }

  private String text(Block block) {
    // A block's text is its range cut out of the current file's text.
    return block.getTextRange().substring(myFile.getText());
  }

  /** The first block, depth first, whose text is the given one. */
  private Block find(Block parent, String text) {
    Block found = findOrNull(parent, text);
    // The message names both the missing text and the block that was searched, so a failing lookup
    // shows where it looked.
    if (found == null) throw new AssertionError("no block '" + text + "' in '" + text(parent) + "'");
    return found;
  }

  /**
   * The search is depth-first in document order. A child is compared before its own sub-blocks are
   * searched, and it returns null only after the whole subtree has been searched.
   */
  private Block findOrNull(Block parent, String text) {
    for (Block child : parent.getSubBlocks()) {
      Block found = text(child).equals(text) ? child : findOrNull(child, text);
      if (found != null) return found;
    }
    return null;
  }

  private String spacing(Block parent, String left, String right) {
    List<Block> children = parent.getSubBlocks();
    // The loop starts at 1 so each child is paired with the one before it. A parent with fewer
    // than two sub-blocks goes straight to the error below.
    for (int i = 1; i < children.size(); i++) {
      if (text(children.get(i - 1)).equals(left) && text(children.get(i)).equals(right)) {
        // Only the first adjacent pair with these texts counts. For example, "<Spacing:
        // minSpaces=1,maxSpaces=1,minLineFeeds=0>" becomes ONE_SPACE. Every ">" in the printed
        // spacing is removed, and a null spacing prints as "null".
        return String.valueOf(parent.getSpacing(children.get(i - 1), children.get(i))).replace("<Spacing: ", "").replace(">", "");
      }
    }
    throw new AssertionError("no neighbours '" + left + "', '" + right + "' in '" + text(parent) + "'");
  }
}
