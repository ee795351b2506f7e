// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;

/**
 * Puts extra data on the clipboard on copy, and uses it after paste.
 */
public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  @NotNull
  public List<T> collectTransferableData(@NotNull PsiFile file, @NotNull Editor editor, int[] startOffsets, int[] endOffsets) {
    return Collections.emptyList();
  }

  @NotNull
  public List<T> extractTransferableData(Transferable content) {
    return Collections.emptyList();
  }

  public void processTransferableData(Project project,
                                      Editor editor,
                                      RangeMarker bounds,
                                      int caretOffset,
                                      Ref<Boolean> indented,
                                      List<T> values) {
  }
}
