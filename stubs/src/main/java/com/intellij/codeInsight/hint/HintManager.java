// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * Shows hints in editors; there are no editors to show them in here.
 */
public abstract class HintManager {
  public static final short ABOVE = 1;

  @NotNull
  public static HintManager getInstance() {
    return HintManagerImpl.getInstanceImpl();
  }

  /**
   * Shows a question over the range; answering yes runs the action.
   */
  public abstract void showQuestionHint(@NotNull Editor editor,
                                        @NotNull String hintText,
                                        int offset1,
                                        int offset2,
                                        @NotNull QuestionAction action);
}
