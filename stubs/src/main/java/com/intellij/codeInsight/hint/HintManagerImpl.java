// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;
import org.jetbrains.annotations.NotNull;

import java.awt.Point;

/**
 * The hint manager; hints are not shown here.
 */
public class HintManagerImpl extends HintManager {
  private static final HintManagerImpl ourInstance = new HintManagerImpl();

  @NotNull
  public static HintManagerImpl getInstanceImpl() {
    return ourInstance;
  }

  /**
   * Shows nothing and never runs the action, unlike the IDE, where answering yes runs it.
   */
  @Override
  public void showQuestionHint(@NotNull Editor editor, @NotNull String hintText, int offset1, int offset2, @NotNull QuestionAction action) {
  }

  public void showQuestionHint(@NotNull Editor editor, int offset1, int offset2, @NotNull LightweightHint hint,
                               @NotNull QuestionAction action, short constraint) {
  }

  public void showEditorHint(@NotNull LightweightHint hint, @NotNull Editor editor, @NotNull Point p, int flags, int timeout,
                             boolean reviveOnEditorChange, @NotNull HintHint hintInfo) {
  }

  /**
   * Where the hint goes: at the top left of the editor here, as there is no editor on screen.
   */
  @NotNull
  public static Point getHintPosition(@NotNull LightweightHint hint, @NotNull Editor editor, @NotNull LogicalPosition pos, short constraint) {
    return new Point(0, 0);
  }

  @NotNull
  public static HintHint createHintHint(@NotNull Editor editor, @NotNull Point p, @NotNull LightweightHint hint, short constraint) {
    return new HintHint(editor.getComponent(), p);
  }
}
