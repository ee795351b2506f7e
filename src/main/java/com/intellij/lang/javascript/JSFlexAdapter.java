/*
 * Wraps the generated JavaScript flex lexer in a merging adapter that joins runs of related tokens
 * into one token and packs the lexer's nested-block count into the reported state. The merge
 * function folds embedded script spans, TSX generic-argument spans, runs of string literal parts,
 * and runs of heredoc, XML tag content or template parts into single tokens. start and getState
 * are a matched pair: getState stores the count above the low five bits and start splits it back
 * out, so a lexer restarted from a saved state resumes with the same nesting.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public final class JSFlexAdapter extends MergingLexerAdapterBase {
  private final MyMergeFunction MERGE_FUNCTION = new MyMergeFunction();

  @NotNull private final DialectOptionHolder myOptionHolder;

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder) {
    this(optionHolder, false);
  }

  public JSFlexAdapter(@NotNull DialectOptionHolder optionHolder, boolean jsDocSupport) {
    // The option holder builds the underlying lexer, with JSDoc support only when requested, and
    // is kept so the merge function can read isTSX.
    super(new FlexAdapter(optionHolder.createLexer(jsDocSupport)));
    myOptionHolder = optionHolder;
 }

  /**
   * The casts rely on the original lexer being the FlexAdapter built in the constructor, wrapping
   * a _JavaScriptLexer.
   */
  private _JavaScriptLexer getFlex() {
    final FlexAdapter original = (FlexAdapter)getOriginal();
    return (_JavaScriptLexer)original.getFlex();
  }

  public MergeFunction getMergeFunction() {
    return MERGE_FUNCTION;
  }

  private class MyMergeFunction implements MergeFunction {
    @Override
    public IElementType merge(final IElementType type, final Lexer originalLexer) {
      // Embedded script spans are checked first, so they take precedence over every later rule.
      if (XmlJsScriptMerged(type, originalLexer)) {
        return JSStubElementTypes.XML_JS_SCRIPT;
      }

      // A TSX generic argument begins either as an already merged generic-argument token or as an
      // opening brace, paren or bracket seen while the lexer is in the generic-arguments state.
      if (myOptionHolder.isTSX && (
        type == JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT ||
        (originalLexer.getState() == _JavaScriptLexer.TSX_GENERIC_ARGUMENTS &&
         (type == JSTokenTypes.LBRACE || type == JSTokenTypes.LPAR || type == JSTokenTypes.LBRACKET)))) {

        // The enclosing angle counts as already open, and the triggering bracket seeds its own
        // counter so the span ends only after its matching close.
        int anglesBalance = 1;
        int braceBalance = type == JSTokenTypes.LBRACE ? 1 : 0;
        int parensBalance = type == JSTokenTypes.LPAR ? 1 : 0;
        int bracketsBalance = type == JSTokenTypes.LBRACKET ? 1 : 0;

        while (true) {
          IElementType nextToken = originalLexer.getTokenType();
          final String tokenText = originalLexer.getTokenText();
          // Stops before consuming a top-level > or a top-level comma outside any bracket, leaving
          // it as the next token; for <{a:1}, B> the tokens a, :, 1 and } join the span, then the
          // comma ends it.
          if (nextToken == null || anglesBalance == 1 && ">".equals(tokenText) ||
              anglesBalance == 1 && ",".equals(tokenText) && braceBalance==0 && parensBalance==0 && bracketsBalance==0) {
            break;
          }

          // The token is consumed before the counters change, so each counter update reflects a
          // token now inside the span.
          originalLexer.advance();
          if ("<".equals(tokenText)) anglesBalance++;
          if (">".equals(tokenText)) anglesBalance--;
          if ("{".equals(tokenText)) braceBalance++;
          if ("}".equals(tokenText)) braceBalance--;
          if ("(".equals(tokenText)) parensBalance++;
          if (")".equals(tokenText)) parensBalance--;
          if ("[".equals(tokenText)) bracketsBalance++;
          if ("]".equals(tokenText)) bracketsBalance--;
        }

        return JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT;
      }

      // Joins the whole run of following parts into the literal.
      if (type == JSTokenTypes.STRING_LITERAL_PART) {
        while (originalLexer.getTokenType() == type) {
          originalLexer.advance();
        }

        // The whole run is reported as one complete STRING_LITERAL, not as a part.
        return JSTokenTypes.STRING_LITERAL;
      }

      // These three kinds keep their own type; only directly following tokens of the same kind are
      // absorbed.
      if (type == JSTokenTypes.HEREDOC_BODY || type == JSTokenTypes.XML_TAG_CONTENT || type == JSTokenTypes.STRING_TEMPLATE_PART) {
        IElementType nextToken = originalLexer.getTokenType();

        while (nextToken == type) {
          originalLexer.advance();
          nextToken = originalLexer.getTokenType();
        }
      }

      return type;
    }
  }

  // The low 5 bits of the state hold the lexer state, the higher bits the nested block count.
  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // For example, initial state 67 (binary 1000011) starts the flex lexer in state 3 and restores
    // a nested block count of 2.
    super.start(buffer, startOffset, endOffset, initialState & ((1 << 5) - 1));
    getFlex().clearState(initialState >> 5);
  }

  @Override
  public int getState() {
    // A count of 2 with lexer state 3 gives 64 + 3 = 67, the inverse of start; this holds only
    // while the base state fits in five bits.
    int rawUserState = getFlex().getNestedBlocksCount() << 5;
    return super.getState() + rawUserState;
  }

  /**
   * Consumes tokens up to the matching script end, counting nested starts, and returns true for
   * every script-start token even when the input ends before the count returns to zero.
   */
  public static boolean XmlJsScriptMerged(@NotNull IElementType type, @NotNull Lexer originalLexer) {
    if (type == JSTokenTypes.XML_JS_SCRIPT_START) {
      int braceCounter = 1;

      do {
        IElementType nextToken = originalLexer.getTokenType();

        // End of input stops the loop while unbalanced, so the merged token covers everything that
        // was left.
        if (nextToken == null) {
          break;
        }

        originalLexer.advance();

        if (nextToken == JSTokenTypes.XML_JS_SCRIPT_START) {
          ++braceCounter;
        }
        if (nextToken == JSTokenTypes.XML_JS_SCRIPT_END) {
          --braceCounter;
        }

      }
      while (braceCounter != 0);

      return true;
    }

    return false;
  }
}
