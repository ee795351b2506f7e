// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.cacheBuilder;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

/**
 * Finds words by lexing the text: identifier tokens are words of code, comments and literals are
 * split into words of their kind, and tokens of the skip set are passed over.
 */
public class DefaultWordsScanner extends VersionedWordsScanner {
  private final Lexer myLexer;
  private final TokenSet myIdentifierTokenSet;
  private final TokenSet myCommentTokenSet;
  private final TokenSet myLiteralTokenSet;
  private final TokenSet mySkipCodeContextTokenSet;
  private boolean myMayHaveFileRefsInLiterals;

  public DefaultWordsScanner(@NotNull Lexer lexer,
                             @NotNull TokenSet identifierTokenSet,
                             @NotNull TokenSet commentTokenSet,
                             @NotNull TokenSet literalTokenSet) {
    this(lexer, identifierTokenSet, commentTokenSet, literalTokenSet, TokenSet.EMPTY);
  }

  public DefaultWordsScanner(@NotNull Lexer lexer,
                             @NotNull TokenSet identifierTokenSet,
                             @NotNull TokenSet commentTokenSet,
                             @NotNull TokenSet literalTokenSet,
                             @NotNull TokenSet skipCodeContextTokenSet) {
    myLexer = lexer;
    myIdentifierTokenSet = identifierTokenSet;
    myCommentTokenSet = commentTokenSet;
    myLiteralTokenSet = literalTokenSet;
    mySkipCodeContextTokenSet = skipCodeContextTokenSet;
  }

  public void setMayHaveFileRefsInLiterals(boolean mayHaveFileRefsInLiterals) {
    myMayHaveFileRefsInLiterals = mayHaveFileRefsInLiterals;
  }

  @Override
  public void processWords(@NotNull CharSequence fileText, @NotNull Processor<WordOccurrence> processor) {
    myLexer.start(fileText);
    IElementType type;
    while ((type = myLexer.getTokenType()) != null) {
      int start = myLexer.getTokenStart();
      int end = myLexer.getTokenEnd();
      if (myIdentifierTokenSet.contains(type)) {
        // This stub makes a new occurrence for each word, while IntelliJ's scanner reuses one
        // instance for the whole scan and resets it through init, so there a processor that keeps
        // an occurrence past its call sees it change.
        if (!processor.process(new WordOccurrence(fileText, start, end, WordOccurrence.Kind.CODE))) return;
      }
      else if (myCommentTokenSet.contains(type)) {
        if (!splitWords(fileText, start, end, WordOccurrence.Kind.COMMENTS, processor)) return;
      }
      else if (myLiteralTokenSet.contains(type)) {
        if (!splitWords(fileText, start, end, WordOccurrence.Kind.LITERALS, processor)) return;
        if (myMayHaveFileRefsInLiterals && !splitWords(fileText, start, end, WordOccurrence.Kind.CODE, processor)) return;
      }
      else if (!mySkipCodeContextTokenSet.contains(type)) {
        if (!splitWords(fileText, start, end, WordOccurrence.Kind.CODE, processor)) return;
      }
      myLexer.advance();
    }
  }

  private static boolean splitWords(@NotNull CharSequence text, int start, int end, WordOccurrence.Kind kind,
                                    @NotNull Processor<WordOccurrence> processor) {
    int i = start;
    while (i < end) {
      while (i < end && !isWordChar(text.charAt(i))) i++;
      int wordStart = i;
      while (i < end && isWordChar(text.charAt(i))) i++;
      if (i > wordStart && !processor.process(new WordOccurrence(text, wordStart, i, kind))) return false;
    }
    return true;
  }

  private static boolean isWordChar(char c) {
    return Character.isJavaIdentifierPart(c) && c != '$';
  }
}
