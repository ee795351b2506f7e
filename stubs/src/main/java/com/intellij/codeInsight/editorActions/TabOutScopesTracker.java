// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * Remembers places Tab may jump out of (e.g. empty parentheses just inserted); nothing is tracked here.
 */
public class TabOutScopesTracker {
  private static final TabOutScopesTracker ourInstance = new TabOutScopesTracker();

  public static TabOutScopesTracker getInstance() {
    return ourInstance;
  }

  public void registerEmptyScopeAtCaret(@NotNull Editor editor) {
  }
}
