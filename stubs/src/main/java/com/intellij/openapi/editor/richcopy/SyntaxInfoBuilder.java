// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.richcopy;

import com.intellij.openapi.editor.markup.TextAttributes;

public final class SyntaxInfoBuilder {
  private SyntaxInfoBuilder() {
  }

  public interface RangeIterator {
    boolean atEnd();

    void advance();

    int getRangeStart();

    int getRangeEnd();

    TextAttributes getTextAttributes();

    void dispose();
  }
}
