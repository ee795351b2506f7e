package com.intellij.psi.css.impl.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the expression of calc(): sums and products of terms, with parentheses. Each operation
 * makes a binary operation node over its two operands; a signed parenthesised operand makes a
 * unary operation node.
 */
public class CssMathParser {
  /**
   * All four operators; the sets below split them by precedence.
   */
  public static final TokenSet OPERATORS = TokenSet.create(CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS,
                                                           CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH);
  private static final TokenSet ADDITIVE = TokenSet.create(CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS);
  private static final TokenSet MULTIPLICATIVE = TokenSet.create(CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH);

  @NotNull private final CssParser2 myParser;

  public CssMathParser(@NotNull CssParser2 parser) {
    myParser = parser;
  }

  /**
   * Parses one expression up to the closing ')' of the function, which is left to the caller.
   */
  public void parse() {
    // An empty expression, as in calc(), still gets a term-expected error.
    if (!parseSum()) {
      myParser.createTermExpectedErrorElement();
    }
    // whatever is left before ')' is not part of an expression
    while (!myParser.isDone() && myParser.getTokenType() != CssElementTypes.CSS_RPAREN &&
           myParser.getTokenType() != CssElementTypes.CSS_SEMICOLON && myParser.getTokenType() != CssElementTypes.CSS_RBRACE) {
      // Each stray token gets its own error node. ';' and '}' also stop the loop, so a missing ')'
      // does not swallow the rest of the ruleset.
      PsiBuilder.Marker error = myParser.createCompositeElement();
      myParser.addToken();
      error.error(CssBundle.message("unexpected.token"));
    }
  }

  private boolean parseSum() {
    // The marker opens before the first operand. After each operation it is closed over both
    // operands and a new one preceding it is opened, so "a - b + c" nests as ((a - b) + c).
    PsiBuilder.Marker left = myParser.createCompositeElement();
    if (!parseProduct()) {
      left.drop();
      return false;
    }
    while (ADDITIVE.contains(myParser.getTokenType())) {
      myParser.addToken();
      if (!parseProduct()) {
        // A missing right operand still yields a binary node, with an error where the operand
        // would be.
        myParser.createTermExpectedErrorElement();
      }
      left.done(CssElementTypes.CSS_BINARY_OPERATION);
      left = left.precede();
    }
    left.drop();
    return true;
  }

  private boolean parseProduct() {
    // Sums take products as operands, so "a + b * c" groups as a + (b * c).
    PsiBuilder.Marker left = myParser.createCompositeElement();
    if (!parseUnary()) {
      left.drop();
      return false;
    }
    while (MULTIPLICATIVE.contains(myParser.getTokenType())) {
      myParser.addToken();
      if (!parseUnary()) {
        myParser.createTermExpectedErrorElement();
      }
      left.done(CssElementTypes.CSS_BINARY_OPERATION);
      left = left.precede();
    }
    left.drop();
    return true;
  }

  private boolean parseUnary() {
    IElementType type = myParser.getTokenType();
    // A sign counts as unary only right before '('; any other sign is left for the term parser.
    if (ADDITIVE.contains(type) && myParser.lookAhead(1) == CssElementTypes.CSS_LPAREN) {
      PsiBuilder.Marker unary = myParser.createCompositeElement();
      myParser.addToken();
      // The next token is '(', so parsePrimary always succeeds here and its result is not needed.
      parsePrimary();
      unary.done(CssElementTypes.CSS_UNARY_OPERATION);
      return true;
    }
    return parsePrimary();
  }

  private boolean parsePrimary() {
    if (myParser.getTokenType() == CssElementTypes.CSS_LPAREN) {
      myParser.addToken();
      if (!parseSum()) {
        myParser.createTermExpectedErrorElement();
      }
      myParser.addRParenOrError();
      return true;
    }
    return myParser._parseTerm(false, false);
  }
}
