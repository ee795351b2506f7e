/*
 * Rewrites quotes inside JavaScript string literals when the code is injected into a quoted host.
 * The constructor reads the first character of the host's text to pick double- or single-quote
 * context; other hosts turn fixing off. fixQuotes collects range markers for every literal under
 * an element into an instance-held set. For each literal, host quote characters become XML
 * entities. A literal delimited by the host quote gets its delimiters swapped and inner copies of
 * the new quote backslash-escaped. Range markers keep literal positions current while edits shift
 * the text.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;

import gnu.trove.THashSet;

import java.util.Set;

class InjectionQuoteHandler {
  private final boolean inDoubleQuotedContext;
  /**
   * Null when there is no host or the host text does not start with a quote; a null set makes
   * fixQuotes do nothing.
   */
  private final Set<RangeMarker> literalExpressionsToFix;

  InjectionQuoteHandler(final PsiElement context) {
    // The containing file's context is the injection host; it is null when the file is not
    // injected.
    final PsiElement injectionPlace = context.getContainingFile().getContext();
    if (injectionPlace != null) {
      final String injectionText = injectionPlace.getText();
      // In a single-quoted host this stays false, so fixQuotes uses the single-quote branch.
      inDoubleQuotedContext = StringUtil.startsWith(injectionText, "\"");
      final boolean inQuotedContext = StringUtil.startsWith(injectionText, "'");
      literalExpressionsToFix = inDoubleQuotedContext || inQuotedContext? new THashSet<>():null;
    } else {
      inDoubleQuotedContext = false;
      literalExpressionsToFix = null;
    }
  }

  void fixQuotes(PsiElement element, int offset, Document document) {
    if (literalExpressionsToFix != null) {
      // The offset shifts element-relative ranges into document coordinates.
      SyntaxTraverser.psiTraverser(element)
        .filter(JSLiteralExpression.class)
        .map((e) -> rangeMarker(e, document, offset))
        .addAllTo(literalExpressionsToFix);

      // quotes matching the injection host's quotes are replaced by XML entities
      final char outerBound = inDoubleQuotedContext ? '"' : '\'';
      final String outerBoundReplacement = inDoubleQuotedContext? "&quot;" : "&apos;";
      final char newBound = inDoubleQuotedContext? '\'' : '"';

      for (RangeMarker m: literalExpressionsToFix) {
        // endStart indexes the closing quote and startEnd the first character after the opening
        // one; for a literal spanning 10..15, the scan covers 11..13.
        int endStart = m.getEndOffset()-1;
        int startEnd = m.getStartOffset()+1;
        CharSequence sequence = document.getCharsSequence();

        boolean escaped = false;
        final char literalStart = sequence.charAt(startEnd - 1);
        // Only literals whose delimiter equals the host quote need new delimiters.
        final boolean changeLiteralBounds = literalStart == outerBound;

        for (int i = startEnd; i < endStart; i++) {
          // The text is re-read on each step because the replacements below change the document.
          sequence = document.getCharsSequence();
          final char ch = sequence.charAt(i);
          if (escaped) {
            if (ch == outerBound) {
              // The range starts at i - 1, so the backslash is replaced too and the escaped quote
              // becomes a bare entity.
              document.replaceString(i - 1, i + 1, outerBoundReplacement);
              // Two characters become six ("\\\"" → "&quot;"), so i and endStart move ahead by 4.
              i+= outerBoundReplacement.length()-2;
              endStart+= outerBoundReplacement.length()-2;
            }
            escaped = false;
          }
          else if (ch == '\\' && !escaped) {
            escaped = true;
          } else if (!escaped) {
            if (ch == outerBound) {
              document.replaceString(i, i + 1, outerBoundReplacement);
              // One character becomes six, so i moves 5 ahead and the loop's increment lands past
              // the entity; endStart moves the same amount.
              i += outerBoundReplacement.length()-1;
              endStart += outerBoundReplacement.length()-1;
            } else if (ch == newBound && changeLiteralBounds) {
              // For example, in a double-quoted host "it's" becomes "it\'s" here and then 'it\'s'
              // once the delimiters are swapped.
              document.insertString(i, "\\");
              i++;
              endStart++;
            }
          }
        }
        if (changeLiteralBounds) {
          // The opening quote is swapped first; this one-for-one replacement leaves the
          // hand-tracked endStart valid for the closing quote.
          document.replaceString(m.getStartOffset(), startEnd, Character.toString(newBound));
          document.replaceString(endStart, m.getEndOffset(), Character.toString(newBound));
        }
      }
    }
  }

  private static RangeMarker rangeMarker(final PsiElement node, final Document document, final int offset) {
    // The node's text range is relative to its own file, so it is shifted by the offset before the
    // marker is created.
    return document.createRangeMarker(node.getTextRange().shiftRight(offset));
  }
}
