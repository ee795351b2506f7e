// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A lexer that leaves out the tokens its filter rejects.
 */
public class FilterLexer extends DelegateLexer {
  /** Tells which token types to leave out. */
  public interface Filter {
    boolean reject(IElementType type);
  }

  private final Filter myFilter;

  public FilterLexer(@NotNull Lexer original, @NotNull Filter filter) {
    super(original);
    myFilter = filter;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState);
    skipRejected();
  }

  @Override
  public void advance() {
    super.advance();
    skipRejected();
  }

  private void skipRejected() {
    IElementType type;
    while ((type = myDelegate.getTokenType()) != null && myFilter.reject(type)) {
      myDelegate.advance();
    }
  }
}
