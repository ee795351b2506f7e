// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The panel of the indent options.
 */
public class IndentOptionsEditor {
  private final JPanel myPanel = new JPanel();

  public JComponent createPanel() {
    addComponents();
    return myPanel;
  }

  protected void addComponents() {
  }

  protected void add(@NotNull JComponent component) {
    myPanel.add(component);
  }

  /**
   * Always false; the IDE's editor compares its fields instead.
   */
  public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    return false;
  }

  public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
  }

  public void reset(@NotNull CodeStyleSettings settings, @NotNull CommonCodeStyleSettings.IndentOptions options) {
  }
}
