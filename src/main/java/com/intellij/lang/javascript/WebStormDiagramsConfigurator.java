/*
 * Runs once the application is initialized and, only on WebStorm, removes the two diagram actions
 * listed in REMOVE_ACTIONS. It first removes every abbreviation bound to each listed id. It then
 * unregisters each of those actions that is still registered, and empties it first if it is a
 * DefaultActionGroup.
 */
package com.intellij.lang.javascript;

import com.intellij.ide.ApplicationInitializedListener;
import com.intellij.openapi.actionSystem.AbbreviationManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.util.PlatformUtils;

import java.util.Set;

import org.jetbrains.annotations.NonNls;

public class WebStormDiagramsConfigurator implements ApplicationInitializedListener {

  @NonNls private static final String[] REMOVE_ACTIONS = {
    "Uml.ShowDiff",
    "UML.ShowChanges"
  };

  public void componentsInitialized() {
    if (PlatformUtils.isWebStorm()) {
      ActionManager actionManager = ActionManager.getInstance();
      removeDiagramActions(actionManager);
    }
  }

  private static void removeDiagramActions(ActionManager am) {
    AbbreviationManager abbreviationManager = AbbreviationManager.getInstance();

    for (String id : REMOVE_ACTIONS) {
      Set<String> abbriviations = abbreviationManager.getAbbreviations(id);
      for (String abbriviation : abbriviations) {
        abbreviationManager.remove(abbriviation, id);
      }
    }

    // Ids with no registered action are skipped, so unregisterAction is called only for actions
    // that exist.
    for (String id : REMOVE_ACTIONS) {
      AnAction action = am.getAction(id);
      if (action != null) {
        // A group of any other class keeps its children; only a DefaultActionGroup is emptied
        // before it is unregistered.
        if (am.isGroup(id)) {
          ActionGroup group = (ActionGroup)action;
          if (group instanceof DefaultActionGroup) {
            ((DefaultActionGroup)group).removeAll();
          }
        }
        am.unregisterAction(id);
      }
    }
  }
}
