// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class PsiBasedStripTrailingSpacesFilter {
  private final Document myDocument;
  private final List<TextRange> myDisabledRanges = new ArrayList<>();

  protected PsiBasedStripTrailingSpacesFilter(@NotNull Document document) {
    myDocument = document;
  }

  protected abstract void process(@NotNull PsiFile psiFile);

  /**
   * Lines touching the range keep their trailing spaces; with {@code includeEndLine} false the range's last line is not protected.
   */
  protected final void disableRange(@NotNull TextRange range, boolean includeEndLine) {
    // The includeEndLine argument is ignored in this stub, and the stored ranges are never read.
    myDisabledRanges.add(range);
  }

  public abstract static class Factory {
    @NotNull
    protected abstract PsiBasedStripTrailingSpacesFilter createFilter(@NotNull Document document);

    protected abstract boolean isApplicableTo(@NotNull Language language);
  }
}
