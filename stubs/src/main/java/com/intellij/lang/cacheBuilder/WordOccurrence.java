// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.cacheBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A word of a file's text, with the kind of place it was found in.
 */
public class WordOccurrence {
  /** The kind of place a word is found in. */
  public enum Kind {
    CODE,
    COMMENTS,
    LITERALS,
    FOREIGN_LANGUAGE
  }

  private CharSequence myText;
  private int myStart;
  private int myEnd;
  private Kind myKind;

  public WordOccurrence(@NotNull CharSequence text, int start, int end, @Nullable Kind kind) {
    init(text, start, end, kind);
  }

  public void init(@NotNull CharSequence text, int start, int end, @Nullable Kind kind) {
    myText = text;
    myStart = start;
    myEnd = end;
    myKind = kind;
  }

  @Nullable
  public Kind getKind() {
    return myKind;
  }

  @NotNull
  public CharSequence getBaseText() {
    return myText;
  }

  public int getStart() {
    return myStart;
  }

  public int getEnd() {
    return myEnd;
  }

  @Override
  public String toString() {
    return myText.subSequence(myStart, myEnd) + " (" + myKind + ")";
  }
}
