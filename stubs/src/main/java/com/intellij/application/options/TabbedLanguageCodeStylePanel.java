// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options;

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
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

/**
 * The code style page of a language: a tab per panel that {@link #initTabs(CodeStyleSettings)} adds.
 */
public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final List<CodeStyleAbstractPanel> myTabs = new ArrayList<>();
  private Language myPreviewLanguage;
  private JTabbedPane myTabbedPane;

  protected TabbedLanguageCodeStylePanel(@Nullable Language language, CodeStyleSettings currentSettings, @NotNull CodeStyleSettings settings) {
    super(settings);
    myPreviewLanguage = language;
  }

  protected abstract void initTabs(CodeStyleSettings settings);

  protected void addTab(@NotNull CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
  }

  /**
   * This and the spaces, wrapping-and-braces and blank-lines methods below add nothing in this
   * stub. In the IntelliJ Platform each adds its standard settings tab.
   */
  protected void addIndentOptionsTab(@NotNull CodeStyleSettings settings) {
  }

  protected void addSpacesTab(@NotNull CodeStyleSettings settings) {
  }

  protected void addWrappingAndBracesTab(@NotNull CodeStyleSettings settings) {
  }

  protected void addBlankLinesTab(@NotNull CodeStyleSettings settings) {
  }

  protected void setPreviewLanguage(@NotNull Language language) {
    myPreviewLanguage = language;
  }

  private void ensureTabs() {
    if (myTabbedPane != null) return;
    myTabbedPane = new JTabbedPane();
    initTabs(getSettings());
    for (CodeStyleAbstractPanel tab : myTabs) {
      JComponent component = tab.getPanel();
      if (component != null) myTabbedPane.addTab(tab.getTabTitle(), component);
    }
  }

  @Override
  protected int getRightMargin() {
    return 120;
  }

  @Nullable
  @Override
  protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
    // This stub gives no highlighter, whereas the IntelliJ Platform builds one for the preview
    // file type.
    return null;
  }

  @NotNull
  @Override
  protected FileType getFileType() {
    LanguageFileType fileType = myPreviewLanguage == null ? null : myPreviewLanguage.getAssociatedFileType();
    return fileType != null ? fileType : PlainTextFileType.INSTANCE;
  }

  @Nullable
  @Override
  protected String getPreviewText() {
    return null;
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) {
      tab.apply(settings);
    }
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) {
      if (tab.isModified(settings)) return true;
    }
    return false;
  }

  @Nullable
  @Override
  public JComponent getPanel() {
    ensureTabs();
    return myTabbedPane;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    ensureTabs();
    for (CodeStyleAbstractPanel tab : myTabs) {
      tab.resetImpl(settings);
    }
  }
}
