/*
 * Trims blank lines left behind after a PSI element is removed. The constructor runs before
 * removal and records the whitespace siblings on each side, the newline counts of the whitespace
 * runs they belong to, and whether the element was its parent's last child. After removal, process
 * limits the whitespace around the gap to those counts. If the element was last, it also deletes
 * the parent's trailing whitespace. When the element was replaced, the same counts can instead be
 * applied around a registered equivalent.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;

public class NewLineEraser {
  private final PsiElement myParent;
  private final PsiElement myCause;
  private PsiWhiteSpace myPrev;
  /**
   * Newlines in the whole contiguous whitespace run before the cause; myNextNum holds the same for
   * the run after it.
   */
  private int myPrevNum = 0;
  private PsiWhiteSpace myNext;
  private int myNextNum = 0;
  private boolean myCutNewlinesAtEnd;
  private PsiElement myEquivalent;

  public NewLineEraser(final PsiElement cause) {
    myCause = cause;
    // The parent is captured now because process only acts once the cause is no longer valid.
    myParent = myCause.getParent();

    if (myCause.getPrevSibling() instanceof PsiWhiteSpace) {
      myPrev = (PsiWhiteSpace)myCause.getPrevSibling();
      myPrevNum = countNewLines(myPrev, false);
    }

    if (myCause.getNextSibling() instanceof PsiWhiteSpace) {
      myNext = (PsiWhiteSpace)myCause.getNextSibling();
      myNextNum = countNewLines(myNext, true);
    } else if (myCause.getNextSibling() == null) {
      // The cause was the last child, so trailing whitespace of the parent is removed later.
      myCutNewlinesAtEnd = true;
    }
  }

  public void process() {
    // Nothing is done while the cause is still valid, so this must be called after it is removed.
    if (myCause.isValid()) return;

    if (myEquivalent != null) {
      process(myEquivalent);
    } else {
      processImpl();
    }
  }

  private void processImpl() {
    zipRecordedNewLines();
    if (myCutNewlinesAtEnd && myParent != null && myParent.isValid()) cutAtEnd();
  }

  public void process(@NotNull final PsiElement equivalent) {
    // The new eraser finds the whitespace around the equivalent but takes the counts measured
    // around the original cause.
    NewLineEraser equivalentEraser = new NewLineEraser(equivalent);
    equivalentEraser.myPrevNum = myPrevNum;
    equivalentEraser.myNextNum = myNextNum;
    equivalentEraser.myCutNewlinesAtEnd = myCutNewlinesAtEnd;
    equivalentEraser.processImpl();
  }

  public void registerEquivalent(@NotNull final PsiElement element) {
    myEquivalent = element;
  }

  private static int countNewLines(@NotNull PsiWhiteSpace space, boolean forward) {
    int cnt = 0;

    PsiElement current = space;

    while (current instanceof PsiWhiteSpace) {
      cnt += StringUtil.countNewLines(current.getText());
      current = forward? current.getNextSibling() : current.getPrevSibling();
    }
    return cnt;
  }

  private void cutAtEnd() {
    // Deletes the parent's whitespace children from the end backwards until a non-whitespace child
    // is reached.
    PsiElement child = myParent.getLastChild();
    while (child instanceof PsiWhiteSpace) {
      final PsiElement previous = child.getPrevSibling();
      child.delete();
      child = previous;
    }
  }

  private void zipRecordedNewLines() {
    // With the cause gone, the runs on both sides are adjacent and share one allowance of prevNum
    // + nextNum - 1; for example, 1 newline before and 2 after leaves at most 2.
    if (myPrev != null && myNext != null && myPrev.isValid() && myNext.isValid() && myPrev.getNextSibling().equals(myNext)) {
      // need fix ws chunk among myPrev & myNext
      zipNewLines(myPrev, myPrevNum + myNextNum - 1);
      return;
    }

    if (myPrev != null && zipNewLines(myPrev, myPrevNum)) return;
    if (myNext != null) zipNewLines(myNext, myNextNum);
  }

  private static boolean zipNewLines(final PsiWhiteSpace space, final int num) {
    if (!space.isValid()) return false;
    // Collects the whole contiguous whitespace run around the given node in document order.
    final ArrayDeque<PsiWhiteSpace> spaces = new ArrayDeque<>();
    spaces.add(space);
    PsiElement current = space.getPrevSibling();
    while (current instanceof PsiWhiteSpace) {
      spaces.addFirst((PsiWhiteSpace)current);
      current = current.getPrevSibling();
    }

    current = space.getNextSibling();
    while (current instanceof PsiWhiteSpace) {
      spaces.addLast((PsiWhiteSpace) current);
      current = current.getNextSibling();
    }

    int cntNewLines = 0;
    for (PsiWhiteSpace whiteSpace : spaces) {
      String text = whiteSpace.getText();
      final int newLines = StringUtil.countNewLines(text);
      if (newLines < 1) continue;
      // Only nodes kept whole add to the count; for example, with num 2 and nodes holding 1 then 3
      // newlines, the second loses 2 and keeps 1.
      if (cntNewLines + newLines > num) {
        // remove newline, save spaces
        String newText = text;
        int cnt = cntNewLines + newLines - num;
        while (cnt-- > 0) {
          // Each replaceFirst drops one newline and leaves spaces and indentation in place.
          newText = newText.replaceFirst("\n", "");
        }
        if (!newText.isEmpty()) {
          // The remainder is inserted as new whitespace before the old node is deleted; when
          // nothing remains, the node is only deleted.
          JSChangeUtil.addWs(whiteSpace.getParent().getNode(), whiteSpace.getNode(), newText);
        }
        whiteSpace.delete();
      }
      else {
        cntNewLines += newLines;
      }
    }
    return false;
  }

  /**
   * Equality and hashCode use only the counts and the end flag, so erasers for different elements
   * with the same counts are equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    final NewLineEraser that = (NewLineEraser)obj;

    if (myPrevNum != that.myPrevNum) return false;
    if (myNextNum != that.myNextNum) return false;
    if (myCutNewlinesAtEnd != that.myCutNewlinesAtEnd) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myPrevNum;
    result = 31 * result + myNextNum;
    result = 31 * result + (myCutNewlinesAtEnd ? 1 : 0);
    return result;
  }
}
