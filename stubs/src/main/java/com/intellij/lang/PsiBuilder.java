// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feeds a parser with tokens, skipping white space and comments, and records the nodes the parser
 * marks; the tree is built from those marks at the end.
 */
public interface PsiBuilder extends UserDataHolder {
  /**
   * A node being built: started by {@link PsiBuilder#mark()}, ended by done, collapse, drop or
   * rollbackTo.
   */
  interface Marker {
    @NotNull
    Marker precede();

    void drop();

    void rollbackTo();

    void done(@NotNull IElementType type);

    void collapse(@NotNull IElementType type);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before);

    void doneBefore(@NotNull IElementType type, @NotNull Marker before, @NonNls String errorMessage);

    void error(@NonNls String message);

    void errorBefore(@NonNls String message, @NotNull Marker before);

    void setCustomEdgeTokenBinders(@Nullable WhitespacesAndCommentsBinder left, @Nullable WhitespacesAndCommentsBinder right);
  }

  @NotNull
  CharSequence getOriginalText();

  void remapCurrentToken(IElementType type);

  void setTokenTypeRemapper(@Nullable ITokenTypeRemapper remapper);

  @Nullable
  IElementType getTokenType();

  @Nullable
  @NonNls
  String getTokenText();

  int getCurrentOffset();

  void advanceLexer();

  @Nullable
  IElementType lookAhead(int steps);

  @Nullable
  IElementType rawLookup(int steps);

  int rawTokenTypeStart(int steps);

  @NotNull
  Marker mark();

  void error(@NonNls String messageText);

  boolean eof();

  @NotNull
  ASTNode getTreeBuilt();

  @NotNull
  FlyweightCapableTreeStructure<LighterASTNode> getLightTree();

  @Nullable
  LighterASTNode getLatestDoneMarker();
}
