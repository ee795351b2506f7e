package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers a range of a file that has to be reformatted once a change is done. A fixer is usually
 * created before the change (for example before the element is deleted) and applied afterwards
 * with {@link #fixFormat()}: the range follows the edits through a range marker on the file's
 * document, so it still points to the right text.
 */
public final class FormatFixer {
  public enum Mode {
    /** The whole range is given to the formatter. */
    Reformat,
    /** Only the exact range is reformatted, the formatter does not widen it. */
    ReformatExactRange,
    /** Only the whitespace where the range starts is fixed: the line break and indent left after an edit. */
    FirstLinebreak,
    /** The range without its leading and trailing whitespace is reformatted; the whitespace around it stays as it is. */
    InSpecifiedRangeMakeFormatterWorkAndLeaveWsBeforeAndAfterIntact
  }

  private final PsiFile myFile;
  private final Mode myMode;
  @Nullable private final RangeMarker myMarker;
  private final TextRange myRange;

  private FormatFixer(@NotNull PsiFile file, @NotNull TextRange range, @Nullable Document document, @NotNull Mode mode) {
    myFile = file;
    myMode = mode;
    myRange = range;
    // Only a physical file gets its document from the document manager. For any other file without
    // a given document, no marker is made and the fixed range is used.
    if (document == null && file.isPhysical()) {
      document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    }
    // A range past the document's end cannot be marked. Such a range is kept as given and does not
    // follow later edits.
    if (document != null && range.getEndOffset() <= document.getTextLength()) {
      myMarker = document.createRangeMarker(range.getStartOffset(), range.getEndOffset());
    }
    else {
      myMarker = null;
    }
  }

  @NotNull
  public static FormatFixer create(@NotNull PsiElement element, @NotNull Mode mode) {
    return create(element, element, mode);
  }

  /**
   * The range runs from the start of {@code from} to the end of {@code to}, which must be in the same file.
   */
  @NotNull
  public static FormatFixer create(@NotNull PsiElement from, @NotNull PsiElement to, @NotNull Mode mode) {
    PsiFile file = from.getContainingFile();
    int start = from.getTextRange().getStartOffset();
    int end = Math.max(start, to.getTextRange().getEndOffset());
    return new FormatFixer(file, new TextRange(start, end), null, mode);
  }

  @NotNull
  public static FormatFixer create(@NotNull PsiFile file, @NotNull TextRange range, @NotNull Mode mode) {
    return new FormatFixer(file, range, null, mode);
  }

  @NotNull
  public static FormatFixer create(@NotNull PsiFile file, @NotNull TextRange range, @Nullable Document document, @NotNull Mode mode) {
    return new FormatFixer(file, range, document, mode);
  }

  @NotNull
  public TextRange getRange() {
    if (myMarker != null) {
      // A marker that edits have invalidated gives an empty range rather than stale offsets.
      return myMarker.isValid() ? myMarker.getTextRange() : TextRange.EMPTY_RANGE;
    }
    return myRange;
  }

  private boolean isValid() {
    return myFile.isValid() && (myMarker == null || myMarker.isValid());
  }

  public void fixFormat() {
    if (!isValid()) return;
    Project project = myFile.getProject();
    if (myMarker != null) {
      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      Document document = myMarker.getDocument();
      // Postponed operations are flushed and the document committed before formatting, so that the
      // PSI matches the text the marker's offsets refer to.
      documentManager.doPostponedOperationsAndUnblockDocument(document);
      documentManager.commitDocument(document);
    }
    TextRange range = getRange();
    int fileLength = myFile.getTextLength();
    // The range may reach past the file's text. A start beyond the end does nothing, and an end
    // beyond it is clipped to the length.
    if (range.getStartOffset() > fileLength) return;
    if (range.getEndOffset() > fileLength) range = new TextRange(range.getStartOffset(), fileLength);

    CodeStyleManager styleManager = CodeStyleManager.getInstance(project);
    try {
      switch (myMode) {
        case Reformat:
          styleManager.reformatText(myFile, range.getStartOffset(), range.getEndOffset());
          break;
        case ReformatExactRange:
          styleManager.reformatRange(myFile, range.getStartOffset(), range.getEndOffset());
          break;
        case FirstLinebreak:
          fixFirstLinebreak(styleManager, range);
          break;
        case InSpecifiedRangeMakeFormatterWorkAndLeaveWsBeforeAndAfterIntact:
          TextRange trimmed = trimWhitespace(range);
          if (!trimmed.isEmpty()) {
            styleManager.reformatRange(myFile, trimmed.getStartOffset(), trimmed.getEndOffset());
          }
          break;
      }
    }
    finally {
      // The marker is disposed even when formatting throws. After this the document no longer
      // tracks it.
      if (myMarker != null) myMarker.dispose();
    }
  }

  /**
   * The whitespace at the range start (or just before it, when the range is already gone) is the
   * place the edit left: it alone is reformatted, so blank lines and the indent come out right.
   */
  private void fixFirstLinebreak(@NotNull CodeStyleManager styleManager, @NotNull TextRange range) {
    int offset = range.getStartOffset();
    PsiElement at = myFile.findElementAt(offset);
    // When the edit removed the range's own text, the start sits just after the whitespace it
    // left, so the element before it is tried.
    if (!(at instanceof PsiWhiteSpace) && offset > 0) {
      at = myFile.findElementAt(offset - 1);
    }
    if (at instanceof PsiWhiteSpace) {
      TextRange wsRange = at.getTextRange();
      styleManager.reformatText(myFile, wsRange.getStartOffset(), wsRange.getEndOffset());
    }
    else if (!range.isEmpty()) {
      // With no whitespace found, only the indent of the line at the offset is adjusted. An empty
      // range is then left alone.
      styleManager.adjustLineIndent(myFile, offset);
    }
  }

  @NotNull
  private TextRange trimWhitespace(@NotNull TextRange range) {
    CharSequence text = myFile.getViewProvider().getContents();
    int start = range.getStartOffset();
    // The end is clipped so that charAt stays in bounds. For the text "  a;\n" at 10..15 the
    // result is 12..14, which is "a;".
    int end = Math.min(range.getEndOffset(), text.length());
    while (start < end && Character.isWhitespace(text.charAt(start))) start++;
    while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
    return new TextRange(start, end);
  }

  /**
   * Fixers of the same file and mode whose ranges overlap or touch are joined into one, so each
   * piece of text is reformatted once.
   */
  @NotNull
  public static List<FormatFixer> merge(@NotNull List<? extends FormatFixer> fixers) {
    List<FormatFixer> sorted = new ArrayList<>();
    for (FormatFixer fixer : fixers) {
      // Null and invalid fixers are dropped, so they are never formatted.
      if (fixer != null && fixer.isValid()) sorted.add(fixer);
    }
    // After sorting by start, each fixer only needs to be joined with one already in the result.
    sorted.sort(Comparator.comparingInt(fixer -> fixer.getRange().getStartOffset()));

    List<FormatFixer> result = new ArrayList<>();
    for (FormatFixer fixer : sorted) {
      // Ranges that merely touch are joined: [0, 5) and [5, 8) become [0, 8).
      int index = findMergeable(result, fixer);
      if (index < 0) {
        result.add(fixer);
        continue;
      }
      FormatFixer previous = result.get(index);
      TextRange union = previous.getRange().union(fixer.getRange());
      // The merged fixer makes a marker of its own, so both old markers are disposed. When the
      // first fixer had no marker, the constructor looks the document up again.
      Document document = previous.myMarker != null ? previous.myMarker.getDocument() : null;
      if (previous.myMarker != null) previous.myMarker.dispose();
      if (fixer.myMarker != null) fixer.myMarker.dispose();
      result.set(index, new FormatFixer(previous.myFile, union, document, previous.myMode));
    }
    return result;
  }

  private static int findMergeable(@NotNull List<FormatFixer> fixers, @NotNull FormatFixer fixer) {
    for (int i = fixers.size() - 1; i >= 0; i--) {
      FormatFixer candidate = fixers.get(i);
      // Files are compared by identity. A fixer of another file or mode is never merged, even if
      // its offsets overlap.
      if (candidate.myFile == fixer.myFile && candidate.myMode == fixer.myMode &&
          candidate.getRange().getEndOffset() >= fixer.getRange().getStartOffset()) {
        return i;
      }
    }
    return -1;
  }

  public static void fixAll(@NotNull Collection<? extends FormatFixer> fixers) throws IncorrectOperationException {
    for (FormatFixer fixer : fixers) {
      // Each fixer commits its own document before formatting.
      if (fixer != null) fixer.fixFormat();
    }
  }
}
