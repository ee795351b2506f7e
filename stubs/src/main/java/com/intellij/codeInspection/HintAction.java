// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * An intention action that can show a hint (e.g. "import this?") by itself.
 */
public interface HintAction extends IntentionAction {
  boolean showHint(@NotNull Editor editor);

  default boolean fixSilently(@NotNull Editor editor) {
    return false;
  }
}
