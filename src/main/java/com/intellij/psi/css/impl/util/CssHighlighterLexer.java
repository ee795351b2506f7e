/*
 * Wraps the plain CSS lexer and retypes identifiers and hashes according to where they stand.
 * start and getState pack extra context into the lexer state above the base state bits. advance
 * runs the base lexer and then remap, and getTokenType returns the retyped token. remap tracks
 * brace depth and, per level, whether a block holds rulesets or declarations, switching mode on
 * braces, semicolons, at-keywords and colons. remapSelectorToken handles selector mode,
 * isDeclarationAhead scans ahead to tell a property from a nested selector, and CssHighlighter
 * creates the lexer.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The CSS lexer for highlighting and indexing: it also tells what an identifier is where it stands
 * - a property name, a value keyword, a tag, class or pseudo name of a selector - and marks hex colors.
 * <p>
 * Besides the state of the plain lexer the state holds the mode (selector, at-rule prelude, property
 * name, property value) and, per brace level, whether the level holds rulesets or declarations.
 */
public class CssHighlighterLexer extends CssLexer {
  private static final int MODE_SELECTOR = 0;
  private static final int MODE_AT_RULE = 1;
  private static final int MODE_PROPERTY_NAME = 2;
  private static final int MODE_PROPERTY_VALUE = 3;
  /**
   * Only the first 12 brace levels get a bit in myRulesetLevels; levelHoldsRulesets reads any
   * deeper level as a declaration block.
   */
  private static final int MAX_LEVELS = 12;

  private static final TokenSet AT_RULES_WITH_RULESETS = TokenSet.create(
    CssElementTypes.CSS_MEDIA_SYM, CssElementTypes.CSS_SUPPORTS_SYM, CssElementTypes.CSS_DOCUMENT_SYM, CssElementTypes.CSS_REGION_SYM,
    CssElementTypes.CSS_SCOPE_SYM, CssElementTypes.CSS_KEYFRAMES_SYM);

  /**
   * Matched after lower-casing the token text, so "RED" and "red" give the same answer.
   */
  @NotNull private final Set<String> myValueIdentifiers;
  private int myMode;
  private int myDepth;
  private int myRulesetLevels;
  private boolean myAtRuleWithRulesets;
  private boolean myInAttribute;
  private IElementType myPrevious;
  private IElementType myType;

  public CssHighlighterLexer(@NotNull Set<String> valueIdentifiers) {
    myValueIdentifiers = valueIdentifiers;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // The low two bits belong to the base lexer. In the context above them, bits 0-1 hold the
    // mode, bit 2 the at-rule flag, bit 3 the attribute flag, bits 4-7 the depth, and bits from 8
    // up the ruleset-level mask.
    int context = initialState >>> 2;
    myMode = context & 3;
    myAtRuleWithRulesets = (context & 4) != 0;
    myInAttribute = (context & 8) != 0;
    myDepth = (context >>> 4) & 0xF;
    myRulesetLevels = context >>> 8;
    myPrevious = null;
    super.start(buffer, startOffset, endOffset, initialState & BASE_STATE_MASK);
    // Retypes the first token as well, so getTokenType is valid right after start.
    remap();
  }

  @Override
  public int getState() {
    // Example: mode 3 (value), depth 2 and ruleset mask 1 give context 3 + 32 + 256 = 291, so the
    // state is the base state OR (291 << 2 = 1164). start separates the two halves again with the
    // shift and BASE_STATE_MASK.
    int context = myMode | (myAtRuleWithRulesets ? 4 : 0) | (myInAttribute ? 8 : 0) | (myDepth << 4) | (myRulesetLevels << 8);
    return super.getState() | (context << 2);
  }

  @Override
  public IElementType getTokenType() {
    return myType;
  }

  @Override
  public void advance() {
    // Whitespace and comments are not recorded as the previous token, so the pseudo and class
    // checks look past them.
    if (myType != null && myType != CssElementTypes.CSS_WHITE_SPACE && myType != CssElementTypes.CSS_COMMENT) {
      myPrevious = myType;
    }
    super.advance();
    remap();
  }

  /**
   * Whether the current token is part of a property value.
   */
  public boolean isPropertyValueAllowed() {
    return myMode == MODE_PROPERTY_VALUE;
  }

  private boolean levelHoldsRulesets(int depth) {
    // Depth 0 is the top level and always holds rulesets. The block at depth d is described by bit
    // d-1, which is set or cleared when its opening brace is read at depth d-1.
    return depth == 0 || depth <= MAX_LEVELS && (myRulesetLevels & (1 << (depth - 1))) != 0;
  }

  private void remap() {
    IElementType type = super.getTokenType();
    myType = type;
    if (type == null || type == CssElementTypes.CSS_WHITE_SPACE || type == CssElementTypes.CSS_COMMENT) return;

    if (type == CssElementTypes.CSS_LBRACE) {
      // A block holds rulesets only when its brace closes the prelude of an at-rule from
      // AT_RULES_WITH_RULESETS, as in "@media screen {". A selector's "a {" or an "@font-face {"
      // opens a declaration block instead.
      boolean rulesets = myMode == MODE_AT_RULE && myAtRuleWithRulesets;
      if (myDepth < MAX_LEVELS) {
        myRulesetLevels = rulesets ? myRulesetLevels | (1 << myDepth) : myRulesetLevels & ~(1 << myDepth);
      }
      // The depth is capped at 15 so it fits its four state bits.
      myDepth = Math.min(myDepth + 1, 15);
      myMode = rulesets ? MODE_SELECTOR : MODE_PROPERTY_NAME;
      myAtRuleWithRulesets = false;
      return;
    }
    if (type == CssElementTypes.CSS_RBRACE) {
      // An unmatched "}" leaves the depth at 0.
      myDepth = Math.max(myDepth - 1, 0);
      // Example: in "@media x { a { color: red } }", the first "}" returns to depth 1, whose bit 0
      // was set by the media brace, so the mode goes back to selector.
      myMode = levelHoldsRulesets(myDepth) ? MODE_SELECTOR : MODE_PROPERTY_NAME;
      return;
    }
    if (type == CssElementTypes.CSS_SEMICOLON) {
      // A semicolon ends a declaration or a statement at-rule such as "@import"; what follows is
      // read as a property name or a selector, depending on the current level.
      myMode = levelHoldsRulesets(myDepth) ? MODE_SELECTOR : MODE_PROPERTY_NAME;
      return;
    }
    // An at-keyword or a token from KEYWORDS starts an at-rule prelude; only those in
    // AT_RULES_WITH_RULESETS set the flag that the next "{" reads.
    if (type == CssElementTypes.CSS_ATKEYWORD || CssElementTypes.KEYWORDS.contains(type)) {
      myMode = MODE_AT_RULE;
      myAtRuleWithRulesets = AT_RULES_WITH_RULESETS.contains(type);
      return;
    }

    switch (myMode) {
      case MODE_PROPERTY_NAME:
        if (type == CssElementTypes.CSS_IDENT) {
          // Inside a declaration block an identifier is a property only if a declaration follows
          // it. Otherwise it starts a nested selector, so in "a:hover {" the "a" becomes a tag
          // name.
          if (isDeclarationAhead()) {
            myType = CssElementTypes.CSS_PROPERTY_NAME;
          }
          else {
            myMode = MODE_SELECTOR;
            myType = CssElementTypes.CSS_TAG_NAME;
          }
        }
        else if (type == CssElementTypes.CSS_COLON) {
          // After the colon, tokens up to the next ";" or "}" are handled as value tokens.
          myMode = MODE_PROPERTY_VALUE;
        }
        else if (type != CssElementTypes.CSS_ASTERISK && type != CssElementTypes.CSS_MINUS) {
          // a nested ruleset in a dialect that allows one
          myMode = MODE_SELECTOR;
          // The token is handled at once, so a "[" that opens a nested selector already sets the
          // attribute flag.
          remapSelectorToken(type);
        }
        break;
      case MODE_PROPERTY_VALUE:
        // Only identifiers from the value set become CSS_PROPERTY_VALUE; any other identifier in a
        // value keeps CSS_IDENT.
        if (type == CssElementTypes.CSS_IDENT && myValueIdentifiers.contains(StringUtil.toLowerCase(getTokenText()))) {
          myType = CssElementTypes.CSS_PROPERTY_VALUE;
        }
        else if (type == CssElementTypes.CSS_HASH) {
          // A hash in a value, such as "#fff", becomes a color, while in a selector it stays
          // CSS_HASH.
          myType = CssElementTypes.CSS_COLOR;
        }
        break;
      case MODE_AT_RULE:
        // In an at-rule prelude only a name right after a colon is retyped, such as "first" in
        // "@page :first".
        if ((type == CssElementTypes.CSS_IDENT || type == CssElementTypes.CSS_FUNCTION_TOKEN) && myPrevious == CssElementTypes.CSS_COLON) {
          myType = CssElementTypes.CSS_PSEUDO;
        }
        break;
      default:
        remapSelectorToken(type);
    }
  }

  private void remapSelectorToken(@NotNull IElementType type) {
    if (type == CssElementTypes.CSS_LBRACKET) {
      myInAttribute = true;
    }
    else if (type == CssElementTypes.CSS_RBRACKET) {
      myInAttribute = false;
    }
    else if (type == CssElementTypes.CSS_IDENT || type == CssElementTypes.CSS_FUNCTION_TOKEN) {
      // The colon test below also covers "::before", because the second colon is the previous
      // token.
      if (myPrevious == CssElementTypes.CSS_PERIOD) {
        myType = CssElementTypes.CSS_CLASS_NAME;
      }
      else if (myPrevious == CssElementTypes.CSS_COLON) {
        myType = CssElementTypes.CSS_PSEUDO;
      }
      else if (myInAttribute) {
        // Inside "[...]" only a name after "[" or after a namespace "|" is an attribute name;
        // identifiers after the operator, as in "[type=text]", keep their type.
        if (myPrevious == CssElementTypes.CSS_LBRACKET || myPrevious == CssElementTypes.CSS_PIPE) {
          myType = CssElementTypes.CSS_ATTRIBUTE_NAME;
        }
      }
      else if (type == CssElementTypes.CSS_IDENT) {
        // A bare identifier outside brackets is a tag name, while a bare function token keeps its
        // type.
        myType = CssElementTypes.CSS_TAG_NAME;
      }
    }
  }

  /**
   * Whether the identifier is followed by ':' and then by ';' or '}' before any '{' - a declaration
   * rather than a nested selector such as "a:hover {".
   */
  private boolean isDeclarationAhead() {
    CharSequence buffer = getBufferSequence();
    int end = getBufferEnd();
    int pos = getTokenEnd();
    while (pos < end && Character.isWhitespace(buffer.charAt(pos))) pos++;
    // With no colon next, the identifier is not a declaration, unless it ends the range, which
    // counts as one.
    if (pos >= end || buffer.charAt(pos) != ':') return pos >= end;
    char quote = 0;
    int parens = 0;
    for (pos++; pos < end; pos++) {
      char c = buffer.charAt(pos);
      if (quote != 0) {
        // Inside quotes only the matching closing quote counts, and a backslash skips the next
        // character, so an escaped quote does not end the string.
        if (c == quote) quote = 0;
        else if (c == '\\') pos++;
        continue;
      }
      switch (c) {
        case '"':
        case '\'':
          quote = c;
          break;
        case '(':
          parens++;
          break;
        case ')':
          parens--;
          break;
        case ';':
        case '}':
          // Parentheses hide ";" and "}" inside them, as in "url(a;b)", so only one outside any
          // parentheses ends the declaration; the same holds for "{" below.
          if (parens <= 0) return true;
          break;
        case '{':
          if (parens <= 0) return false;
          break;
      }
    }
    // Reaching the end of the range while still in a value counts as a declaration, as while
    // "color: re" is still being typed.
    return true;
  }
}
