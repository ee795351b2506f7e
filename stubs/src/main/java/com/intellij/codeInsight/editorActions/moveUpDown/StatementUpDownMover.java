// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Moves statements (or lines) up or down: {@link #checkAvailable} fills in what moves and where.
 */
public abstract class StatementUpDownMover {
  /**
   * What to move: the lines of {@link #toMove} swap places with the lines of {@link #toMove2}. A null toMove2 means the
   * move is not allowed.
   */
  public static class MoveInfo extends UserDataHolderBase {
    public LineRange toMove;
    public LineRange toMove2;

    /**
     * Forbids the move; returns true, as checkAvailable does for a mover that handled the place.
     */
    public boolean prohibitMove() {
      toMove2 = null;
      return true;
    }
  }

  public abstract boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down);

  public void beforeMove(@NotNull Editor editor, @NotNull MoveInfo info, boolean down) {
  }
}
