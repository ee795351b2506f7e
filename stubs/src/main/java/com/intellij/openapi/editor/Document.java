// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public interface Document extends UserDataHolder {
  @NotNull
  default String getText() {
    return getCharsSequence().toString();
  }

  @NotNull
  default String getText(@NotNull TextRange range) {
    return range.substring(getText());
  }

  @NotNull
  CharSequence getCharsSequence();

  @NotNull
  default CharSequence getImmutableCharSequence() {
    return getCharsSequence().toString();
  }

  default int getTextLength() {
    return getCharsSequence().length();
  }

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void insertString(int offset, @NotNull CharSequence s);

  void deleteString(int startOffset, int endOffset);

  void replaceString(int startOffset, int endOffset, @NotNull CharSequence s);

  void setText(@NotNull CharSequence text);

  boolean isWritable();

  long getModificationStamp();

  @NotNull
  RangeMarker createRangeMarker(int startOffset, int endOffset);

  @NotNull
  default RangeMarker createRangeMarker(@NotNull TextRange textRange) {
    return createRangeMarker(textRange.getStartOffset(), textRange.getEndOffset());
  }

  void addDocumentListener(@NotNull DocumentListener listener);

  void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable);
}
