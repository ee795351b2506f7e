/*
 * Internal-only action that reloads the CSS element descriptors through
 * CssElementDescriptorFactory2.getInstance().reload(). update hides and disables it unless the
 * application runs in internal mode.
 */
package com.intellij.psi.css.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2;

import org.jetbrains.annotations.NotNull;

public class ReloadCssDescriptorsInternalAction extends AnAction {

  public void actionPerformed(@NotNull AnActionEvent e) {
    CssElementDescriptorFactory2.getInstance().reload();
  }

  @Override
  public final void update(@NotNull AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    if (!ApplicationManager.getApplication().isInternal()) {
      presentation.setEnabledAndVisible(false);
      return;
    }
    presentation.setEnabledAndVisible(true);
  }
}
