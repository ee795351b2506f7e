// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.PairConsumer;
import org.jetbrains.annotations.NotNull;

/**
 * Completion through the references at the caret.
 */
public final class LegacyCompletionContributor {
  private LegacyCompletionContributor() {
  }

  /**
   * Hands the reference at the caret to the consumer, with a result set whose prefix is the reference text before the caret.
   */
  public static void processReferences(@NotNull CompletionParameters parameters,
                                       @NotNull CompletionResultSet result,
                                       @NotNull PairConsumer<? super PsiReference, ? super CompletionResultSet> consumer) {
    int offset = parameters.getOffset();
    PsiFile file = parameters.getPosition().getContainingFile();
    PsiReference reference = file == null ? null : file.findReferenceAt(offset);
    if (reference == null) {
      return;
    }
    PsiElement element = reference.getElement();
    TextRange elementRange = element.getTextRange();
    String fileText = file.getText();
    if (elementRange == null || fileText == null) {
      return;
    }
    int start = elementRange.getStartOffset() + reference.getRangeInElement().getStartOffset();
    if (start > offset || offset > fileText.length()) {
      return;
    }
    consumer.consume(reference, result.withPrefixMatcher(fileText.substring(start, offset)));
  }
}
