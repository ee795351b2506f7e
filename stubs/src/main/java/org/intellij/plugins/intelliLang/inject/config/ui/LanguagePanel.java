// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject.config.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;

/**
 * The part of an injection editor where the language, prefix and suffix are chosen.
 */
public class LanguagePanel {
  private final BaseInjection myInjection;
  /**
   * Empty here, unlike the host's language fields.
   */
  private final JPanel myRoot = new JPanel();

  public LanguagePanel(@NotNull Project project, @NotNull BaseInjection injection) {
    myInjection = injection;
  }

  public JComponent $$$getRootComponent$$$() {
    return myRoot;
  }
}
