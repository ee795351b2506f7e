// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A document over a plain text buffer: line numbers are computed from the line breaks,
 * range markers follow the edits, listeners hear every change.
 */
public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder myText;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<MarkerImpl> myMarkers = new ArrayList<>();
  private long myModificationStamp;

  public DocumentImpl(@NotNull CharSequence text) {
    myText = new StringBuilder(text);
  }

  @NotNull
  @Override
  public CharSequence getCharsSequence() {
    return myText;
  }

  @NotNull
  @Override
  public String getText() {
    return myText.toString();
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public int getLineCount() {
    int count = 1;
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') count++;
    }
    return myText.length() == 0 ? 0 : count;
  }

  @Override
  public int getLineNumber(int offset) {
    if (offset < 0 || offset > myText.length()) {
      throw new IndexOutOfBoundsException("Wrong offset: " + offset + "; length: " + myText.length());
    }
    int line = 0;
    for (int i = 0; i < offset; i++) {
      if (myText.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    if (line == 0) return 0;
    int current = 0;
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == '\n' && ++current == line) return i + 1;
    }
    throw new IndexOutOfBoundsException("Wrong line: " + line + "; line count: " + getLineCount());
  }

  @Override
  public int getLineEndOffset(int line) {
    int start = getLineStartOffset(line);
    int end = myText.indexOf("\n", start);
    return end < 0 ? myText.length() : end;
  }

  @Override
  public void insertString(int offset, @NotNull CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /**
   * Edits are taken here without the write action the host's document demands, and the new text is
   * not checked for carriage-return separators, which the host's document asserts against.
   */
  @Override
  public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    if (startOffset < 0 || endOffset > myText.length() || startOffset > endOffset) {
      throw new IndexOutOfBoundsException("Wrong range: [" + startOffset + ", " + endOffset + "); length: " + myText.length());
    }
    String newFragment = s.toString();
    // The event carries only the document and the start offset, where the host's event also gives
    // the old and new fragments and their lengths.
    DocumentEvent event = new DocumentEvent(this, startOffset);
    for (DocumentListener listener : myListeners) {
      listener.beforeDocumentChange(event);
    }
    myText.replace(startOffset, endOffset, newFragment);
    // The stamp counts up from zero for each document, while the host's document takes its stamps
    // from a shared time counter.
    myModificationStamp++;
    int delta = newFragment.length() - (endOffset - startOffset);
    for (MarkerImpl marker : myMarkers) {
      marker.shift(startOffset, endOffset, delta);
    }
    for (DocumentListener listener : myListeners) {
      listener.documentChanged(event);
    }
  }

  @Override
  public void setText(@NotNull CharSequence text) {
    replaceString(0, myText.length(), text);
  }

  @Override
  public boolean isWritable() {
    // Always true in this stub; the host's document reports false once it has been made read-only.
    return true;
  }

  @Override
  public long getModificationStamp() {
    return myModificationStamp;
  }

  @NotNull
  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    MarkerImpl marker = new MarkerImpl(startOffset, endOffset);
    myMarkers.add(marker);
    return marker;
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  private final class MarkerImpl extends UserDataHolderBase implements RangeMarker {
    private int myStart;
    private int myEnd;
    private boolean myValid = true;
    private boolean myGreedyToLeft;
    private boolean myGreedyToRight;

    private MarkerImpl(int start, int end) {
      myStart = start;
      myEnd = end;
    }

    private void shift(int changeStart, int changeEnd, int delta) {
      if (!myValid) return;
      if (changeStart < myStart && changeEnd > myStart || changeStart < myEnd && changeEnd > myEnd) {
        if (changeStart <= myStart && changeEnd >= myEnd) {
          myValid = false;
          return;
        }
      }
      if (changeEnd <= myStart && !(myGreedyToLeft && changeStart == myStart)) {
        myStart += delta;
        myEnd += delta;
      }
      else if (changeStart <= myEnd && !(changeStart == myEnd && !myGreedyToRight && changeStart != changeEnd)) {
        myEnd = Math.max(myStart, myEnd + delta);
      }
    }

    @NotNull
    @Override
    public Document getDocument() {
      return DocumentImpl.this;
    }

    @Override
    public int getStartOffset() {
      return myStart;
    }

    @Override
    public int getEndOffset() {
      return myEnd;
    }

    @Override
    public boolean isValid() {
      return myValid;
    }

    @NotNull
    @Override
    public TextRange getTextRange() {
      return new TextRange(myStart, myEnd);
    }

    @Override
    public void setGreedyToLeft(boolean greedy) {
      myGreedyToLeft = greedy;
    }

    @Override
    public void setGreedyToRight(boolean greedy) {
      myGreedyToRight = greedy;
    }

    @Override
    public void dispose() {
      myValid = false;
      myMarkers.remove(this);
    }
  }
}
