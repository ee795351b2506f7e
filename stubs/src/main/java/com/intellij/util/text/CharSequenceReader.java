// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.io.Reader;

/**
 * A reader over a char sequence.
 */
public class CharSequenceReader extends Reader {
  private final CharSequence myText;
  private int myCurPos;

  public CharSequenceReader(@NotNull CharSequence text) {
    myText = text;
  }

  @Override
  public int read(char @NotNull [] cbuf, int off, int len) {
    if (myCurPos >= myText.length()) return -1;
    int count = Math.min(len, myText.length() - myCurPos);
    for (int i = 0; i < count; i++) {
      cbuf[off + i] = myText.charAt(myCurPos + i);
    }
    myCurPos += count;
    return count;
  }

  @Override
  public void close() {
  }
}
