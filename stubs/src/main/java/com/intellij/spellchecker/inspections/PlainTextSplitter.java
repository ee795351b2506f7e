// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits plain text into words: runs of letters, with camel-case humps as separate words ("fooBar" gives foo, Bar).
 */
public class PlainTextSplitter {
  private static final PlainTextSplitter ourInstance = new PlainTextSplitter();

  @NotNull
  public static PlainTextSplitter getInstance() {
    return ourInstance;
  }

  /**
   * Hands the range of each word of the text within the range to the consumer.
   */
  public void split(@Nullable String text, @NotNull TextRange range, @NotNull Consumer<TextRange> consumer) {
    if (text == null) {
      return;
    }
    int end = Math.min(range.getEndOffset(), text.length());
    int i = range.getStartOffset();
    while (i < end) {
      if (!Character.isLetter(text.charAt(i))) {
        i++;
        continue;
      }
      int start = i;
      i++;
      while (i < end && Character.isLetter(text.charAt(i)) &&
             !(Character.isUpperCase(text.charAt(i)) && Character.isLowerCase(text.charAt(i - 1)))) {
        i++;
      }
      consumer.consume(new TextRange(start, i));
    }
  }
}
