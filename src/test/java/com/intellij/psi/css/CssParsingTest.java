/*
 * Parses CSS text with the host and checks the PSI tree it gives: rulesets, selectors and their
 * parts, declarations and their terms, imports, functions, and error elements for broken input.
 * The stylesheet helper fails the test when a parse has any error element, so the tests that use
 * it rely on well-formed input; the broken-input test parses directly instead. The lexer test runs
 * CssLexer by hand twice, once from the start and once from the left parenthesis of url( with the
 * state the lexer held there. It then needs the second run to equal the tail of the first.
 */
package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.CssLexer;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssParsingTest {
  @Test
  void aStylesheetParsesIntoRulesetsSelectorsAndDeclarations() throws Exception {
    CssStylesheet stylesheet = stylesheet("""
      a.b, #c > d:hover::before { color: red; margin: 0 -1.5em 10% auto !important }
      @media print { p { display: block } }
      """);

    // Passing true includes rulesets inside @media print, so both are counted.
    CssRuleset[] rulesets = stylesheet.getRulesets(true);
    assertEquals(2, rulesets.length);
    // the one for print only when all media are asked for
    assertEquals(1, stylesheet.getRulesets().length);

    CssRuleset first = rulesets[0];
    assertEquals(List.of("a.b", "#c > d:hover::before"), texts(first.getSelectors()));
    // The second selector, "#c > d:hover::before", splits into #c and then d, joined by the
    // combinator.
    CssSimpleSelector[] chain = first.getSelectors()[1].getSimpleSelectors();
    assertEquals("d", chain[1].getElementName());
    assertEquals(">", chain[1].getCombinator());
    assertEquals(List.of(":hover", "::before"), texts(chain[1].getSelectorSuffixes()));

    CssDeclaration[] declarations = first.getBlock().getDeclarations();
    assertEquals("color", declarations[0].getPropertyName());
    assertEquals("red", declarations[0].getValue().getText());
    assertFalse(declarations[0].isImportant());
    CssDeclaration margin = declarations[1];
    assertEquals("margin", margin.getPropertyName());
    assertTrue(margin.isImportant());
    // The value splits on whitespace into four terms, keeping the minus sign and units, and
    // !important is not one of them.
    assertEquals(List.of("0", "-1.5em", "10%", "auto"), texts(margin.getValue().getTerms()));
    // rulesets[1] is the ruleset inside @media print, reachable only through the list that
    // includes all media.
    assertEquals("display", rulesets[1].getBlock().getDeclarations()[0].getPropertyName());
  }

  @Test
  void brokenInputGivesAnErrorElementAndTheRestIsStillParsed() throws Exception {
    // a declaration without its colon, a stray brace, a selector list ending in a comma, a block never closed
    PsiFile file = HostExample.loaded().parse("a.css", """
      a { color red; width: 1px }
      } p, { color: blue }
      i { color: red""");

    List<String> errors = new ArrayList<>();
    for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class)) {
      errors.add(error.getErrorDescription());
    }
    // The errors come in document order, one for each broken spot.
    assertEquals(List.of("':' expected", "'{' expected", "selector expected", "'}' expected"), errors);

    // All three rulesets are outside any @media block, so the default list holds them all.
    CssRuleset[] rulesets = ((StylesheetFile)file).getStylesheet().getRulesets();
    assertEquals(List.of("a", "p", "i"), Arrays.stream(rulesets).map(CssRuleset::getPresentableText).toList());
    // width is index 1 because the colonless "color red" is still kept as declaration 0.
    assertEquals("width", rulesets[0].getBlock().getDeclarations()[1].getPropertyName());
    assertEquals("blue", rulesets[1].getBlock().getDeclarations()[0].getValue().getText());
  }

  @Test
  void declarationsKnowTheirKindAndTheKindsOfTheirTerms() throws Exception {
    CssDeclaration[] declarations = stylesheet("""
      .x { --main: 1px; -webkit-box-shadow: none; *zoom: 1; background: url(a.png) #fff; content: "x"; transition: color 2s }
      """).getRulesets()[0].getBlock().getDeclarations();

    assertTrue(declarations[0].isCustomProperty());
    assertEquals("--main", declarations[0].getPropertyName());
    assertFalse(declarations[1].isCustomProperty());
    assertEquals("-webkit-box-shadow", declarations[1].getPropertyName());
    assertTrue(declarations[2].isHack());
    assertFalse(declarations[3].isHack());
    List<String> types = new ArrayList<>();
    // Indexes 3 to 5 select the background, content and transition declarations.
    for (CssDeclaration declaration : Arrays.copyOfRange(declarations, 3, 6)) {
      for (CssTerm term : declaration.getValue().getTerms()) {
        types.add(term.getText() + " " + term.getTermType());
      }
    }
    // background gives two terms, a URI and a COLOR, and transition gives an IDENT and a TIME.
    assertEquals(List.of("url(a.png) URI", "#fff COLOR", "\"x\" STRING", "color IDENT", "2s TIME"), types);
  }

  @Test
  void aMediaBlockAndAnImportForAllMediaCountForTheScreen() throws Exception {
    CssStylesheet stylesheet = stylesheet("""
      @import "x.css" all;
      @media all { p { display: block } }
      """);

    // An import for all media counts as one for the screen.
    assertTrue(stylesheet.getImports().get(0).isScreen());
    // Unlike the print case above, the ruleset inside @media all is in the default list.
    assertEquals(1, stylesheet.getRulesets().length);
  }

  @Test
  void theTrimmedValueOfAFunctionWithoutArgumentsLiesBetweenItsParentheses() throws Exception {
    String text = "a { width: f( ) }";
    CssFunction function = PsiTreeUtil.findChildOfType(HostExample.loaded().parse("a.css", text), CssFunction.class);

    // In "a { width: f( ) }" the parentheses sit at 12 and 14, so the range 13 to 14 holds the
    // single space.
    assertEquals(" ", function.getTrimmedValueTextRange().substring(text));
  }

  @Test
  void lexingAgainFromTheParenthesisOfAUrlGivesTheSameTokens() {
    String text = "a { background: url(a.png) red }";
    List<String> tokens = tokens(text, 0, CssLexer.INITIAL);
    CssLexer lexer = new CssLexer();
    lexer.start(text, 0, text.length(), CssLexer.INITIAL);
    // The loop stops on the one parenthesis in the text, the one after url.
    while (lexer.getTokenType() != CssElementTypes.CSS_LPAREN) {
      lexer.advance();
    }

    // Lexing restarts at that token's start with the state the lexer had there.
    List<String> again = tokens(text, lexer.getTokenStart(), lexer.getState());
    // The restarted run must equal the same number of tokens taken from the end of the full run.
    assertEquals(tokens.subList(tokens.size() - again.size(), tokens.size()), again);
  }

  /**
   * Each token is written as its type, a space and its text, and the loop ends when the lexer has
   * no token left.
   */
  private static List<String> tokens(String text, int start, int state) {
    CssLexer lexer = new CssLexer();
    List<String> tokens = new ArrayList<>();
    for (lexer.start(text, start, text.length(), state); lexer.getTokenType() != null; lexer.advance()) {
      tokens.add(lexer.getTokenType() + " " + text.substring(lexer.getTokenStart(), lexer.getTokenEnd()));
    }
    return tokens;
  }

  private static CssStylesheet stylesheet(String text) throws Exception {
    PsiFile file = HostExample.loaded().parse("a.css", text);
    // Any error element fails the test here, so callers get a stylesheet only from input that
    // parsed cleanly.
    assertNull(PsiTreeUtil.findChildOfType(file, PsiErrorElement.class));
    return ((StylesheetFile)file).getStylesheet();
  }

  private static List<String> texts(PsiElement[] elements) {
    return Arrays.stream(elements).map(PsiElement::getText).toList();
  }
}
