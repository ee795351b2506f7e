// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface FormattingDocumentModel {
  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  @NotNull
  CharSequence getText(@NotNull TextRange textRange);

  int getTextLength();

  @NotNull
  Document getDocument();
}
