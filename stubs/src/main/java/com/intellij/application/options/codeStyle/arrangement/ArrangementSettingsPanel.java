// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options.codeStyle.arrangement;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page of the arrangement rules of a language.
 */
public class ArrangementSettingsPanel extends CodeStyleAbstractPanel {
  private final Language myLanguage;
  private final JPanel myPanel = new JPanel();

  public ArrangementSettingsPanel(@NotNull CodeStyleSettings settings, @NotNull Language language) {
    super(settings);
    myLanguage = language;
  }

  @Override
  protected int getRightMargin() {
    return -1;
  }

  @Nullable
  @Override
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    return null;
  }

  @NotNull
  @Override
  protected FileType getFileType() {
    LanguageFileType fileType = myLanguage.getAssociatedFileType();
    return fileType != null ? fileType : PlainTextFileType.INSTANCE;
  }

  @Nullable
  @Override
  protected String getPreviewText() {
    return null;
  }

  /**
   * apply ignores the settings, isModified always gives false and the panel stays empty in this
   * stub, unlike IntelliJ, whose page edits and stores the language's arrangement rules.
   */
  @Override
  public void apply(CodeStyleSettings settings) {
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    return false;
  }

  @Override
  public JComponent getPanel() {
    return myPanel;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
  }

  @Override
  protected String getTabTitle() {
    return "Arrangement";
  }
}
