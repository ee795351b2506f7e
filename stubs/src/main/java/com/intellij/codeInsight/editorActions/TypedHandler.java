// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typing in the editor.
 */
public final class TypedHandler {
  private TypedHandler() {
  }

  /**
   * The quote handler registered for the file's language (or a language it is based on).
   */
  @Nullable
  public static QuoteHandler getQuoteHandler(@NotNull PsiFile file, @NotNull Editor editor) {
    return new LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler").forLanguage(file.getLanguage());
  }
}
