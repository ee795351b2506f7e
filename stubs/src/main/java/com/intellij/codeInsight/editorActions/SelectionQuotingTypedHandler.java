// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps the selection in the quote or bracket typed over it.
 */
public class SelectionQuotingTypedHandler extends TypedHandlerDelegate {
  /**
   * Tells when typing a quote over a quoted selection must not replace its quotes.
   */
  public abstract static class DequotingFilter {
    public abstract boolean skipReplacementQuotesOrBraces(@NotNull PsiFile file,
                                                          @NotNull Editor editor,
                                                          @NotNull String selectedText,
                                                          char quoteChar);
  }
}
