// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options;

import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public abstract class CodeStyleAbstractPanel {
  private final CodeStyleSettings mySettings;

  protected CodeStyleAbstractPanel(@NotNull CodeStyleSettings settings) {
    mySettings = settings;
  }

  @NotNull
  protected CodeStyleSettings getSettings() {
    return mySettings;
  }

  protected abstract int getRightMargin();

  @Nullable
  protected abstract EditorHighlighter createHighlighter(EditorColorsScheme scheme);

  @NotNull
  protected abstract FileType getFileType();

  @Nullable
  protected abstract String getPreviewText();

  public abstract void apply(CodeStyleSettings settings);

  public abstract boolean isModified(CodeStyleSettings settings);

  @Nullable
  public abstract JComponent getPanel();

  protected abstract void resetImpl(CodeStyleSettings settings);

  protected String getTabTitle() {
    return "Other";
  }
}
