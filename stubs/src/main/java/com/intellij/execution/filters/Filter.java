// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds links in a line of console output.
 */
public interface Filter {
  Filter[] EMPTY_ARRAY = new Filter[0];

  /**
   * @param line         the line, with its line separator
   * @param entireLength the offset in the whole console text where the line ends
   */
  @Nullable
  Result applyFilter(@NotNull String line, int entireLength);

  class ResultItem {
    private final int highlightStartOffset;
    private final int highlightEndOffset;
    @Nullable private final HyperlinkInfo hyperlinkInfo;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() {
      return highlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return highlightEndOffset;
    }

    @Nullable
    public HyperlinkInfo getHyperlinkInfo() {
      return hyperlinkInfo;
    }
  }

  class Result extends ResultItem {
    private final List<ResultItem> myResultItems;

    public Result(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      super(highlightStartOffset, highlightEndOffset, hyperlinkInfo);
      myResultItems = null;
    }

    public Result(@NotNull List<? extends ResultItem> resultItems) {
      super(-1, -1, null);
      myResultItems = new ArrayList<>(resultItems);
    }

    @NotNull
    public List<ResultItem> getResultItems() {
      return myResultItems != null ? myResultItems : Collections.singletonList(this);
    }

    @Nullable
    public HyperlinkInfo getFirstHyperlinkInfo() {
      for (ResultItem item : getResultItems()) {
        if (item.getHyperlinkInfo() != null) {
          return item.getHyperlinkInfo();
        }
      }
      return null;
    }
  }
}
