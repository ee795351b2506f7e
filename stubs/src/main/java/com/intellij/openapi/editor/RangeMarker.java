// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface RangeMarker extends Segment, UserDataHolder {
  @NotNull
  Document getDocument();

  @Override
  int getStartOffset();

  @Override
  int getEndOffset();

  boolean isValid();

  @NotNull
  default TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  void setGreedyToLeft(boolean greedy);

  void setGreedyToRight(boolean greedy);

  void dispose();
}
