// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * What completion was asked for: the element at the caret (in a copy of the file), the original file, the caret offset,
 * the kind of completion and how many times it was invoked in a row.
 */
public final class CompletionParameters {
  private final PsiElement myPosition;
  private final PsiFile myOriginalFile;
  private final CompletionType myCompletionType;
  private final int myOffset;
  private final int myInvocationCount;
  private final Editor myEditor;

  public CompletionParameters(@NotNull PsiElement position,
                              @NotNull PsiFile originalFile,
                              @NotNull CompletionType completionType,
                              int offset,
                              int invocationCount,
                              @NotNull Editor editor) {
    myPosition = position;
    myOriginalFile = originalFile;
    myCompletionType = completionType;
    myOffset = offset;
    myInvocationCount = invocationCount;
    myEditor = editor;
  }

  @NotNull
  public PsiElement getPosition() {
    return myPosition;
  }

  @NotNull
  public PsiFile getOriginalFile() {
    return myOriginalFile;
  }

  @NotNull
  public CompletionType getCompletionType() {
    return myCompletionType;
  }

  public int getOffset() {
    return myOffset;
  }

  public int getInvocationCount() {
    return myInvocationCount;
  }

  /**
   * Completion invoked twice or more in a row asks for more variants.
   */
  public boolean isExtendedCompletion() {
    return myCompletionType == CompletionType.BASIC && myInvocationCount >= 2;
  }

  /**
   * Completion that popped up by itself while typing.
   */
  public boolean isAutoPopup() {
    return myInvocationCount == 0;
  }

  @NotNull
  public Editor getEditor() {
    return myEditor;
  }
}
