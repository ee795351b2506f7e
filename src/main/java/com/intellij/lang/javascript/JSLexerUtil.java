/*
 * Helps a JavaScript flex lexer settle ambiguous '<' and '!' cases. The lookahead helpers advance
 * the lexer they are given, skipping comment and whitespace tokens, so every call consumes the
 * tokens it inspects. They classify what follows as Flow generic arguments, a tag, arrow-function
 * parameters or an ordinary expression. shouldLexRegex instead scans the raw buffer backwards from
 * the current token start.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

public class JSLexerUtil {
  /**
   * True for an identifier followed by '>', a comma or extends, e.g. "T>", "T, U" or "T extends".
   */
  public static boolean canBeFlowGenericArgumentList(FlexLexer lexer) throws IOException {
    IElementType token = skipCommentsAndWhitespaces(lexer);
    if (token != JSTokenTypes.IDENTIFIER) {
      return false;
    }

    token = skipCommentsAndWhitespaces(lexer);
    return token == JSTokenTypes.GT || token == JSTokenTypes.COMMA || token == JSTokenTypes.EXTENDS_KEYWORD;
  }

  public static boolean shouldLexRegex(FlexLexer lexer, boolean hasTags, CharSequence buffer) {
    final int tokenStart = lexer.getTokenStart();
    // At or past the end of the buffer, defaults to true.
    if (tokenStart >= buffer.length()) {
      return true;
    }
    // Scans backwards, skipping whitespace; the first other character decides the answer.
    for (int i = tokenStart - 1; i >= 0; i--) {
      final char ch = buffer.charAt(i);
      if (Character.isWhitespace(ch)) continue;

      if (ch == '!') {
          // likely "!" is not a part of flow generic lexer sequence
        if (i - 1 < 0) return true;
        final char prevCh = buffer.charAt(i - 1);
        // A non-letter before '!', e.g. "(!", gives true.
        if (!Character.isLetter(prevCh)) return true;
        if (prevCh != 'n') return false; // "!" can exist only after "return"

        // Checks that the six characters before '!' spell return; e.g. "a; return!" with '!' at 9
        // gives beforeReturn 2, so chars 3..8 are compared.
        final int beforeReturn = i - 1 - "return".length();
        if (beforeReturn < 0) return false;
        if ("return".contentEquals(buffer.subSequence(beforeReturn + 1, i))) return true;
          return false;
      }

      if (hasTags && ch == '<') {
        // With tags enabled, a preceding '<' gives true unless it opens a closing tag "</".
        return i + 1 >= buffer.length() || buffer.charAt(i + 1) != '/';
      }

      // Any other preceding character gives true, as does a buffer holding only whitespace before
      // the token.
      return true;
    }

    return true;
  }

  public static boolean shouldLexTag(boolean isFlow, FlexLexer lexer) throws IOException {
    IElementType token = skipCommentsAndWhitespaces(lexer);
    // A '+' or '-' after the '<' means no tag.
    if (token == JSTokenTypes.PLUS || token == JSTokenTypes.MINUS) {
      // +<a or -<a
      return false;
    }

    if (!JSKeywordSets.IDENTIFIER_NAMES.contains(token)) {
        return true; // we also lex everything else...
    }
    // Looks at the token after the identifier name.
    token = skipCommentsAndWhitespaces(lexer);
    if (token == JSTokenTypes.EXTENDS_KEYWORD) {
      token = skipCommentsAndWhitespaces(lexer);
      // For "a extends", only a following '=' counts as a tag.
      return token == JSTokenTypes.EQ; // a extends < b
    }
    if (token == JSTokenTypes.COLON || token == JSTokenTypes.EQ || token == JSTokenTypes.COMMA) {
      return false; // a < b ? foo,baz :foo,baz or x = a < b - all those things should be part of flow type
    }
    else if (token == JSTokenTypes.GT) {
      token = skipCommentsAndWhitespaces(lexer);
      // After "a > b" the answer depends on whether '(' follows; without it a tag is lexed.
      if (token != JSTokenTypes.LPAR) return true;   // a > b or a > b

      return !isParameterListAfterGenericParams(isFlow, lexer); // a > ( b ) or a>(b) - everything else should be arrow params
    }

    return true;
  }

  /**
   * Called after "a > (" has been read; parMatch counts that opening parenthesis. The javascriptX
   * flag is the isFlow value from shouldLexTag.
   */
  private static boolean isParameterListAfterGenericParams(final boolean javascriptX, FlexLexer lexer) throws IOException {
       // a > ( === is an expression or arrow function parameters goes here
    int parMatch = 1;
    IElementType tokenType;
    tokenType = skipCommentsAndWhitespaces(lexer);
    // An object or array pattern never counts outside Flow; in Flow an array counts at once, and
    // an object needs a destructuring arrow.
    if (tokenType == JSTokenTypes.LBRACE || tokenType == JSTokenTypes.LBRACKET) {
      if (!javascriptX) {
        return false;
      }
      if (tokenType == JSTokenTypes.LBRACKET) return true;

      return isFlowGenericObjectDestructuringLambda(lexer);
    }
    else if (tokenType == JSTokenTypes.IDENTIFIER) {
      tokenType = skipCommentsAndWhitespaces(lexer);
      if (tokenType == JSTokenTypes.QUEST) {
        tokenType = skipCommentsAndWhitespaces(lexer);
      }
    }
    if (tokenType == JSTokenTypes.COLON || tokenType == JSTokenTypes.COMMA) {
      return true; // a > (b: number
    } else if (javascriptX && tokenType == JSTokenTypes.LPAR) {
      return true; // js.x -> (a > ((b) => x || y
    } else if (tokenType == JSTokenTypes.RPAR || javascriptX) {
      tokenType = skipCommentsAndWhitespaces(lexer); // a > (...)...
      if (!javascriptX) {
        if (tokenType != JSTokenTypes.LT) return true;

        tokenType = skipCommentsAndWhitespaces(lexer);
        // Outside Flow, "(b)</" gives false and any other '<' gives true.
        return tokenType != JSTokenTypes.DIV; // (a > (b)</
      } else {
        if (tokenType != JSTokenTypes.LT) {
          // Skips to the token after the balancing ')', or until the lexer returns null.
          while (parMatch > 0 && tokenType != null) {
            if (tokenType == JSTokenTypes.LPAR) parMatch++;
            if (tokenType == JSTokenTypes.RPAR) parMatch--;

            final boolean isLtToken = tokenType == JSTokenTypes.LT;

            tokenType = skipCommentsAndWhitespaces(lexer);

            // A '<' followed by a regexp literal marks a comparison, not generics.
            if (isLtToken && tokenType == JSTokenTypes.REGEXP_LITERAL) {
                return false;  // (a > ((d<x)/b).o) [1,2,3].map(x=>x ? ((a > ((d<x)/b).o): b)) - gets [3,6,9]
            }
          }
        }
      }
      // Only a '<' after the group triggers the closer check in checkFlowToken.
      if (tokenType != JSTokenTypes.LT) return true;

      tokenType = skipCommentsAndWhitespaces(lexer);
      return checkFlowToken(lexer, tokenType);
    }
    return false;
  }

  /**
   * Skips to the matching '}', counting nested braces. It gives true when the lexer runs out
   * first, or when no ')' follows. Otherwise it needs an arrow next, e.g. "{a}) =>" gives true and
   * "{a}) + 1" gives false.
   */
  private static boolean isFlowGenericObjectDestructuringLambda(FlexLexer lexer) throws IOException {
    IElementType tokenType;
    tokenType = skipCommentsAndWhitespaces(lexer);

    int parMatch = 1;
    while (tokenType != null) {
      if (tokenType == JSTokenTypes.LBRACE) parMatch++;

      if (tokenType == JSTokenTypes.RBRACE) {
        parMatch--;
        if (parMatch == 0) break;
      }

      tokenType = skipCommentsAndWhitespaces(lexer);
    }

    if (parMatch != 0) return true; // unfinished
    tokenType = skipCommentsAndWhitespaces(lexer);
    if (tokenType != JSTokenTypes.RPAR) return true;
    tokenType= skipCommentsAndWhitespaces(lexer);

    if (JSTokenTypes.ARROWS.contains(tokenType)) return true;
    return false;
  }

  /**
   * After '<', an identifier followed by a comma, extends or '>' reads as generic parameters and
   * gives false. A regexp literal also gives false, and any other token gives true.
   */
  private static boolean checkFlowToken(FlexLexer lexer, IElementType tokenType) throws IOException {
    if (tokenType == JSTokenTypes.IDENTIFIER) {
      tokenType = skipCommentsAndWhitespaces(lexer); // a > (b < c, id<someid
      return tokenType != JSTokenTypes.COMMA && tokenType != JSTokenTypes.EXTENDS_KEYWORD && tokenType != JSTokenTypes.GT; // a > (b < c,>d, a > (b < c extends d>(...) => something
    } else if (tokenType != JSTokenTypes.REGEXP_LITERAL) { // a < /b
               //(a > b) < (c) - XML
      return true;
    } else {
      return false;
    }
  }

  /**
   * Always advances at least once and returns the first token that is not a comment or whitespace,
   * or null at end of input.
   */
  private static IElementType skipCommentsAndWhitespaces(FlexLexer lexer) throws IOException {
    IElementType tokenType;
    tokenType = lexer.advance();
    while (JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(tokenType)) {
      tokenType = lexer.advance();
    }
    return tokenType;
  }
}
