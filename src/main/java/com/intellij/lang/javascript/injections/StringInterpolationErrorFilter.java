/*
 * Hides error elements and warning- or error-level highlights that cross from one editable
 * fragment of a multi-piece injected file into another. register computes the fragment ranges once
 * and stores them as user data on the injected PsiFile. shouldHighlightErrorElement and accept
 * later read that list back from the file being highlighted, and use findRange to find the
 * fragment a range starts in. Files with no stored list are left untouched by both filters.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoFilter;
import com.intellij.codeInsight.highlighting.HighlightErrorFilter;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.injected.InjectedFileViewProvider;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringInterpolationErrorFilter extends HighlightErrorFilter implements HighlightInfoFilter {

  /**
   * Holds the editable fragment ranges of an injected file, in that file's offsets; the binary
   * search in findRange needs them ordered by start offset.
   */
  private static final Key<List<TextRange>> STRING_FRAGMENTS_KEY = new Key<>("STRING_FRAGMENTS_KEY");
  private static final Comparator<TextRange> RANGE_START_COMPARATOR = (o1, o2) -> Comparing.compare(o1.getStartOffset(), o2.getStartOffset());

  public static void register(@NotNull List<? extends JSInjectionUtil.PlaceInfo> places, @NotNull Language language) {
    // A single place stores no list, so both filters keep every highlight in that file; the first
    // place's host is enough to reach the injected file.
    if (places.size() <= 1) {
      return;
    }
    register(places.get(0).getHost(), language);
  }

  public static void register(@NotNull PsiLanguageInjectionHost host, @NotNull Language language) {
    // Nothing is stored when no injected file of this language is cached for the host, or when its
    // view provider is not an injected one; a later call replaces the list stored earlier.
    PsiFile file = InjectedLanguageUtil.getCachedInjectedFileWithLanguage(host, language);
    FileViewProvider provider = file == null ? null : file.getViewProvider();
    DocumentWindow document = provider instanceof InjectedFileViewProvider ? ((InjectedFileViewProvider)provider).getDocument() : null;
    if (document != null) {
      List<TextRange> ranges = InjectedLanguageManager.getInstance(file.getProject()).intersectWithAllEditableFragments(file, file.getTextRange());
      file.putUserData(STRING_FRAGMENTS_KEY, ranges);
    }
  }

  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    List<TextRange> acceptedRanges = element.getContainingFile().getUserData(STRING_FRAGMENTS_KEY);
    if (acceptedRanges == null) {
      return true;
    }
    TextRange stringRange = findRange(element.getTextRange(), acceptedRanges);
    // A range that starts before every fragment has no owning fragment and is kept.
    return stringRange == null || stringRange.contains(element.getTextRange());
  }

  @Override
  public boolean accept(@NotNull HighlightInfo highlightInfo, @Nullable PsiFile file) {
    List<TextRange> acceptedRanges = file != null ? file.getUserData(STRING_FRAGMENTS_KEY) : null;
    if (acceptedRanges == null) {
      return true;
    }
    else if (highlightInfo.getSeverity() != HighlightSeverity.WARNING &&
             highlightInfo.getSeverity() != HighlightSeverity.WEAK_WARNING &&
             highlightInfo.getSeverity() != HighlightSeverity.ERROR) {
      // Highlights of any other severity, such as information, pass unfiltered.
      return true;
    }

    TextRange highlightRange = new TextRange(highlightInfo.getStartOffset(), highlightInfo.getEndOffset());
    TextRange stringRange = findRange(highlightRange, acceptedRanges);
    // Inside a fragment, only a highlight contained in it is kept. One touching either edge is
    // kept too, matching the inclusive check used for error elements.
    return stringRange == null || stringRange.contains(highlightRange);
  }

  @Nullable
  private static TextRange findRange(@NotNull TextRange range, @NotNull List<TextRange> list) {
    // Example with fragments starting at 5, 10 and 20: a range starting at 15 gives -3 and so
    // index 1, the fragment at 10; a range starting at 2 gives -1, so null.
    int i = Collections.binarySearch(list, range, RANGE_START_COMPARATOR);
    if (i == -1) {
      return null;
    }
    // when not found exactly, take the last range starting before the given one
    return list.get(i >= 0 ? i : -i - 2);
  }
}
