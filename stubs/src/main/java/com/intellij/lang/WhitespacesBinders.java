// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * The usual edge binders: the default ones leave white space and comments outside a node, the
 * greedy ones take them in.
 */
public final class WhitespacesBinders {
  private WhitespacesBinders() {
  }

  public static final WhitespacesAndCommentsBinder DEFAULT_LEFT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();

  public static final WhitespacesAndCommentsBinder DEFAULT_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> 0;

  public static final WhitespacesAndCommentsBinder GREEDY_LEFT_BINDER = (tokens, atStreamEdge, getter) -> 0;

  public static final WhitespacesAndCommentsBinder GREEDY_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> tokens.size();

  /** A left binder that takes in the comments just before the node, with the white space between them. */
  @NotNull
  public static WhitespacesAndCommentsBinder leadingCommentsBinder(@NotNull TokenSet commentTypes) {
    return (tokens, atStreamEdge, getter) -> {
      for (int i = 0; i < tokens.size(); i++) {
        if (commentTypes.contains(tokens.get(i))) return i;
      }
      return tokens.size();
    };
  }

  /** A right binder that takes in the comments just after the node, with the white space between them. */
  @NotNull
  public static WhitespacesAndCommentsBinder trailingCommentsBinder(@NotNull TokenSet commentTypes) {
    return (tokens, atStreamEdge, getter) -> {
      int result = 0;
      for (int i = 0; i < tokens.size(); i++) {
        if (commentTypes.contains(tokens.get(i))) {
          result = i + 1;
        }
      }
      return result;
    };
  }
}
