// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * Merges each run of tokens of one type from the given set into a single token of that type.
 */
public class MergingLexerAdapter extends MergingLexerAdapterBase {
  private final MergeFunction myMergeFunction;

  public MergingLexerAdapter(@NotNull Lexer original, @NotNull TokenSet tokensToMerge) {
    super(original);
    myMergeFunction = (type, originalLexer) -> {
      if (!tokensToMerge.contains(type)) return type;
      while (originalLexer.getTokenType() == type) {
        originalLexer.advance();
      }
      return type;
    };
  }

  @Override
  public MergeFunction getMergeFunction() {
    return myMergeFunction;
  }
}
