// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.editorHeaderActions;

import com.intellij.find.SearchSession;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Moves the search session of the context to its previous match.
 */
public class PrevOccurrenceAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    SearchSession session = e.getData(SearchSession.KEY);
    if (session != null && session.hasMatches()) session.searchBackward();
  }
}
