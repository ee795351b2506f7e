// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the range that a post-format processor works on up to date while the processor changes the text.
 */
public class PostFormatProcessorHelper {
  private final CodeStyleSettings mySettings;
  private TextRange myResultTextRange;
  private int myDelta;

  public PostFormatProcessorHelper(CodeStyleSettings settings) {
    mySettings = settings;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public void setResultTextRange(@Nullable TextRange textRange) {
    myResultTextRange = textRange;
    myDelta = 0;
  }

  public TextRange getResultTextRange() {
    return myResultTextRange;
  }

  /**
   * Records that a part of the range was replaced by a text of another length.
   */
  public void updateResultRange(int oldTextLength, int newTextLength) {
    if (myResultTextRange == null) return;
    int delta = newTextLength - oldTextLength;
    myDelta += delta;
    myResultTextRange = new TextRange(myResultTextRange.getStartOffset(), myResultTextRange.getEndOffset() + delta);
  }

  /**
   * An offset of the original text mapped onto the changed text.
   */
  public int mapOffset(int sourceOffset) {
    return sourceOffset + myDelta;
  }

  public boolean isElementFullyInRange(@NotNull PsiElement element) {
    if (myResultTextRange == null) return false;
    return myResultTextRange.contains(element.getTextRange());
  }
}
