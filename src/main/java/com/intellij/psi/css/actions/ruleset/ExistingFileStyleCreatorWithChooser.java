/*
 * The chooser runs in askBeforeCreating, which StyleCreator calls before its write action, and the
 * picked file waits in a field until getTargetFile hands it to the inherited creation code.
 */
package com.intellij.psi.css.actions.ruleset;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.StylesheetFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the ruleset to a stylesheet the user picks in a file chooser.
 */
public class ExistingFileStyleCreatorWithChooser extends ExistingFileStyleCreator {
  @Nullable private StylesheetFile myChosenFile;

  public ExistingFileStyleCreatorWithChooser(@NotNull PsiFile contextFile) {
    super(contextFile, null);
  }

  @NotNull
  @Override
  public String getName() {
    return "Choose stylesheet...";
  }

  @Nullable
  @Override
  protected StylesheetFile getTargetFile() {
    return myChosenFile;
  }

  @Override
  protected void askBeforeCreating(@NotNull Project project) {
    // The chooser accepts one file of the CSS file type and returns null when the user cancels.
    VirtualFile chosen = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor(CssFileType.INSTANCE), project, null);
    PsiFile file = chosen != null ? PsiManager.getInstance(project).findFile(chosen) : null;
    // A cancelled chooser, or a file that is not a stylesheet, leaves the target null, and each
    // call replaces the earlier choice.
    myChosenFile = file instanceof StylesheetFile ? (StylesheetFile)file : null;
  }
}
