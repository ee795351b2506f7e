/*
 * A settings tab that edits the semicolon, quote and trailing comma options of one dialect's
 * JavaScript code style settings. The constructor lays the controls out in a grid and fills them
 * through resetImpl. The controls then move values in three ways: apply writes them into a
 * settings object, isModified compares them with it, and resetImpl reads them back. The settings
 * class is chosen from the dialect, so each dialect edits its own settings object.
 */
package com.intellij.lang.javascript.formatter.punctuation;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The "Punctuation" tab of the JavaScript code style: whether statements end with a semicolon,
 * which quotes strings use, and what happens to trailing commas. "Always" applies a choice to
 * existing code on reformat, otherwise only to generated code.
 */
public abstract class JSCodeStylePunctuationPanel extends CodeStyleAbstractPanel {
  private final Class<? extends JSCodeStyleSettings> mySettingsClass;
  /**
   * Index 0 means semicolons are used; apply, isModified and resetImpl all rely on this item
   * order.
   */
  private final JComboBox<String> mySemicolonBox = new JComboBox<>(new String[]{"Use", "Don't use"});
  private final JCheckBox myForceSemicolonBox = new JCheckBox("always, also when reformatting");
  /**
   * Index 0 means double quotes, the same order rule as for the semicolon box.
   */
  private final JComboBox<String> myQuotesBox = new JComboBox<>(new String[]{"double", "single"});
  private final JCheckBox myForceQuotesBox = new JCheckBox("always, also when reformatting");
  private final JComboBox<JSCodeStyleSettings.TrailingCommaOption> myTrailingCommaBox =
    new JComboBox<>(JSCodeStyleSettings.TrailingCommaOption.values());
  /**
   * When false, the trailing comma row is never shown, applied or compared; resetImpl still sets
   * the hidden box.
   */
  private final boolean myShowTrailingComma;
  private final JPanel myPanel;

  protected JSCodeStylePunctuationPanel(@NotNull Language dialect, @NotNull CodeStyleSettings settings, boolean showTrailingCommaOption) {
    super(settings);
    mySettingsClass = JSCodeStyleSettings.getSettingsClass(dialect);
    myShowTrailingComma = showTrailingCommaOption;

    // Zero rows means as many as needed with three columns, so every row must add exactly three
    // components.
    myPanel = new JPanel(new GridLayout(0, 3, 5, 5));
    myPanel.add(new JLabel("Semicolon to terminate statements:"));
    myPanel.add(mySemicolonBox);
    myPanel.add(myForceSemicolonBox);
    myPanel.add(new JLabel("Quotes:"));
    myPanel.add(myQuotesBox);
    myPanel.add(myForceQuotesBox);
    if (myShowTrailingComma) {
      myPanel.add(new JLabel("Trailing comma:"));
      myPanel.add(myTrailingCommaBox);
      // An empty label fills the third cell, since this row has no "always" checkbox.
      myPanel.add(new JLabel());
    }
    // Must follow the assignment of mySettingsClass, which getJSSettings needs to find the
    // dialect's settings.
    resetImpl(settings);
  }

  @NotNull
  private JSCodeStyleSettings getJSSettings(@NotNull CodeStyleSettings settings) {
    // Looks up the dialect-specific settings object stored in the given settings.
    return settings.getCustomSettings(mySettingsClass);
  }

  @Override
  protected int getRightMargin() {
    return 80;
  }

  @Override
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    return null;
  }

  @Override
  protected String getPreviewText() {
    // The preview mixes double and single quotes, has a trailing comma in the array and a return
    // with no semicolon, so each option on the tab has something to act on.
    return "var name = \"value\";\n" +
           "var list = [\n" +
           "  'first',\n" +
           "  'second',\n" +
           "];\n" +
           "function greet(person) {\n" +
           "  return 'Hello, ' + person\n" +
           "}\n";
  }

  @Override
  protected String getTabTitle() {
    return "Punctuation";
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    // Combo index 0 maps to true, matching the item order of the box.
    jsSettings.USE_SEMICOLON_AFTER_STATEMENT = mySemicolonBox.getSelectedIndex() == 0;
    jsSettings.FORCE_SEMICOLON_STYLE = myForceSemicolonBox.isSelected();
    jsSettings.USE_DOUBLE_QUOTES = myQuotesBox.getSelectedIndex() == 0;
    jsSettings.FORCE_QUOTE_STYlE = myForceQuotesBox.isSelected();
    if (myShowTrailingComma) {
      // The box only holds TrailingCommaOption values, so the cast holds.
      jsSettings.ENFORCE_TRAILING_COMMA = (JSCodeStyleSettings.TrailingCommaOption)myTrailingCommaBox.getSelectedItem();
    }
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    // Each control is compared with the value apply would write. The trailing comma option is
    // compared by identity, as enum constants are, and only when its row is shown.
    return jsSettings.USE_SEMICOLON_AFTER_STATEMENT != (mySemicolonBox.getSelectedIndex() == 0) ||
           jsSettings.FORCE_SEMICOLON_STYLE != myForceSemicolonBox.isSelected() ||
           jsSettings.USE_DOUBLE_QUOTES != (myQuotesBox.getSelectedIndex() == 0) ||
           jsSettings.FORCE_QUOTE_STYlE != myForceQuotesBox.isSelected() ||
           myShowTrailingComma && jsSettings.ENFORCE_TRAILING_COMMA != myTrailingCommaBox.getSelectedItem();
  }

  @Override
  public JComponent getPanel() {
    return myPanel;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    // The inverse of apply: true selects index 0, false selects index 1.
    mySemicolonBox.setSelectedIndex(jsSettings.USE_SEMICOLON_AFTER_STATEMENT ? 0 : 1);
    myForceSemicolonBox.setSelected(jsSettings.FORCE_SEMICOLON_STYLE);
    myQuotesBox.setSelectedIndex(jsSettings.USE_DOUBLE_QUOTES ? 0 : 1);
    myForceQuotesBox.setSelected(jsSettings.FORCE_QUOTE_STYlE);
    myTrailingCommaBox.setSelectedItem(jsSettings.ENFORCE_TRAILING_COMMA);
  }
}
