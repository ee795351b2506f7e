// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingModel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

/**
 * A formatting model over the document of the file.
 */
public class DocumentBasedFormattingModel implements FormattingModel {
  private final Block myRootBlock;
  private final FormattingDocumentModel myDocumentModel;

  public DocumentBasedFormattingModel(@NotNull Block rootBlock, @NotNull Project project, @NotNull CodeStyleSettings settings,
                                      @NotNull FileType fileType, @NotNull PsiFile file) {
    myRootBlock = rootBlock;
    myDocumentModel = FormattingDocumentModelImpl.createOn(file);
  }

  @NotNull
  @Override
  public FormattingDocumentModel getDocumentModel() {
    return myDocumentModel;
  }

  /**
   * This does nothing in this stub, whereas the IDE commits the edited document here.
   */
  @Override
  public void commitChanges() {
  }
}
