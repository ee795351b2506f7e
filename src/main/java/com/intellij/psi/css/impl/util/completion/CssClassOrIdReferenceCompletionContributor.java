/*
 * Offers basic completion only at elements whose start offset holds an HtmlCssClassOrIdReference,
 * and lets that reference supply the suggestions itself. One static lookup helper serves both
 * sides: the pattern condition passes the element's start offset, and the provider passes the
 * completion offset.
 */
package com.intellij.psi.css.impl.util.completion;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.resolve.HtmlCssClassOrIdReference;
import com.intellij.psi.impl.source.resolve.reference.impl.PsiMultiReference;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssClassOrIdReferenceCompletionContributor extends CompletionContributor {
  public CssClassOrIdReferenceCompletionContributor() {
    PatternCondition<PsiElement> refPattern =
      new PatternCondition<PsiElement>("with HtmlCssClassOrIdReference") {
        @Override
        public boolean accepts(@NotNull final PsiElement element, final ProcessingContext context) {
          return getCssClassOrIdReference(element.getTextRange().getStartOffset(), element.getContainingFile()) != null;
        }
      };
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().with(refPattern), new CssClassOrIdCompletionProvider());
  }

  @Nullable
  @VisibleForTesting
  public static HtmlCssClassOrIdReference getCssClassOrIdReference(int startOffset, @NotNull final PsiFile file) {
    final PsiReference reference = file.findReferenceAt(startOffset);
    if (reference instanceof PsiMultiReference) {
      for (PsiReference ref : ((PsiMultiReference)reference).getReferences()) {
        if (ref instanceof HtmlCssClassOrIdReference) {
          return (HtmlCssClassOrIdReference)ref;
        }
      }
    }
    //noinspection ConstantConditions
    return reference instanceof HtmlCssClassOrIdReference ? (HtmlCssClassOrIdReference)reference : null;
  }

  private static class CssClassOrIdCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      // The lookup runs again here with the completion offset rather than the element start, so
      // null is checked before use.
      final HtmlCssClassOrIdReference reference = getCssClassOrIdReference(parameters.getOffset(), parameters.getPosition().getContainingFile());
      if (reference != null) {
        // The reference fills the result by itself, filtering candidates by the current prefix
        // matcher and passing each element to the result.
        reference.addCompletions(parameters, result.getPrefixMatcher(), result::addElement);
      }
    }
  }
}
