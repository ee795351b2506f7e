/*
 * A settings tab of text fields and check boxes for code-generation options. The prefixes and the
 * public-modifier flag live in the dialect's custom JavaScript settings, and the two line-comment
 * flags live in its common settings. The constructor lays out the grid and fills it from the given
 * settings. Reset copies the settings into the controls, apply copies the controls back, and
 * isModified compares the two the same way, trimming the prefix text each time. The modifier box
 * is laid out, applied and compared only when the subclass asks for it.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The "Code Generation" tab of the JavaScript code style: the name prefixes of generated fields
 * and properties, how generated line comments look, and (for dialects with access modifiers)
 * whether "public" is written.
 */
public abstract class JSGeneratedCodeStylePanel extends CodeStyleAbstractPanel {
  private final Language myDialect;
  /**
   * The custom settings class is chosen by dialect, so each language edits its own prefixes and
   * modifier flag.
   */
  private final Class<? extends JSCodeStyleSettings> mySettingsClass;
  private final boolean myShowModifierOptions;
  private final JTextField myFieldPrefixField = new JTextField();
  private final JTextField myPropertyPrefixField = new JTextField();
  private final JCheckBox myPublicModifierBox = new JCheckBox("Use public modifier");
  private final JCheckBox myCommentAtFirstColumnBox = new JCheckBox("Line comment at first column");
  private final JCheckBox myCommentAddSpaceBox = new JCheckBox("Add a space at comment start");
  private final JPanel myPanel;

  protected JSGeneratedCodeStylePanel(@NotNull Language dialect, @NotNull CodeStyleSettings settings, boolean showModifierOptions) {
    super(settings);
    myDialect = dialect;
    mySettingsClass = JSCodeStyleSettings.getSettingsClass(dialect);
    myShowModifierOptions = showModifierOptions;

    // Two columns with five pixels of gap; zero rows lets the grid grow, so each row holds a label
    // and its field, or two check boxes.
    myPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    myPanel.add(new JLabel("Field prefix:"));
    myPanel.add(myFieldPrefixField);
    myPanel.add(new JLabel("Property prefix:"));
    myPanel.add(myPropertyPrefixField);
    if (myShowModifierOptions) {
      myPanel.add(myPublicModifierBox);
      // The empty label fills the second column, so the two comment check boxes below share the
      // next row.
      myPanel.add(new JLabel());
    }
    myPanel.add(myCommentAtFirstColumnBox);
    myPanel.add(myCommentAddSpaceBox);
    // Filled at construction, so the controls show the stored values before the tab is first
    // displayed.
    resetImpl(settings);
  }

  @NotNull
  private JSCodeStyleSettings getJSSettings(@NotNull CodeStyleSettings settings) {
    return settings.getCustomSettings(mySettingsClass);
  }

  @NotNull
  private CommonCodeStyleSettings getCommonSettings(@NotNull CodeStyleSettings settings) {
    return settings.getCommonSettings(myDialect);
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
    return "";
  }

  @Override
  protected String getTabTitle() {
    return "Code Generation";
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    // Prefixes are trimmed, so spaces typed around a prefix are not stored, and isModified trims
    // the same way so the tab does not look changed right after apply.
    jsSettings.FIELD_PREFIX = myFieldPrefixField.getText().trim();
    jsSettings.PROPERTY_PREFIX = myPropertyPrefixField.getText().trim();
    // When the modifier box is hidden, the stored flag keeps its value.
    if (myShowModifierOptions) jsSettings.USE_PUBLIC_MODIFIER = myPublicModifierBox.isSelected();
    CommonCodeStyleSettings commonSettings = getCommonSettings(settings);
    commonSettings.LINE_COMMENT_AT_FIRST_COLUMN = myCommentAtFirstColumnBox.isSelected();
    commonSettings.LINE_COMMENT_ADD_SPACE = myCommentAddSpaceBox.isSelected();
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    CommonCodeStyleSettings commonSettings = getCommonSettings(settings);
    // Prefix text is compared in trimmed form to match what apply stores, and a hidden modifier
    // box can never make the tab count as modified.
    return !StringUtil.equals(jsSettings.FIELD_PREFIX, myFieldPrefixField.getText().trim()) ||
           !StringUtil.equals(jsSettings.PROPERTY_PREFIX, myPropertyPrefixField.getText().trim()) ||
           myShowModifierOptions && jsSettings.USE_PUBLIC_MODIFIER != myPublicModifierBox.isSelected() ||
           commonSettings.LINE_COMMENT_AT_FIRST_COLUMN != myCommentAtFirstColumnBox.isSelected() ||
           commonSettings.LINE_COMMENT_ADD_SPACE != myCommentAddSpaceBox.isSelected();
  }

  @Override
  public JComponent getPanel() {
    return myPanel;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    JSCodeStyleSettings jsSettings = getJSSettings(settings);
    myFieldPrefixField.setText(jsSettings.FIELD_PREFIX);
    myPropertyPrefixField.setText(jsSettings.PROPERTY_PREFIX);
    // The modifier box is filled even when hidden; in that case it is neither shown nor read back.
    myPublicModifierBox.setSelected(jsSettings.USE_PUBLIC_MODIFIER);
    CommonCodeStyleSettings commonSettings = getCommonSettings(settings);
    myCommentAtFirstColumnBox.setSelected(commonSettings.LINE_COMMENT_AT_FIRST_COLUMN);
    myCommentAddSpaceBox.setSelected(commonSettings.LINE_COMMENT_ADD_SPACE);
  }
}
