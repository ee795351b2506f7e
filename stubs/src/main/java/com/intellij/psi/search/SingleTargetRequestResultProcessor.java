// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

/**
 * Reports the references at an occurrence that point to the one target.
 */
public final class SingleTargetRequestResultProcessor extends RequestResultProcessor {
  private final PsiElement myTarget;

  public SingleTargetRequestResultProcessor(@NotNull PsiElement target) {
    super(target);
    myTarget = target;
  }

  @Override
  public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> consumer) {
    for (PsiReference reference : element.getReferences()) {
      int start = reference.getRangeInElement().getStartOffset();
      int end = reference.getRangeInElement().getEndOffset();
      if (start <= offsetInElement && offsetInElement <= end && reference.isReferenceTo(myTarget)) {
        if (!consumer.process(reference)) return false;
      }
    }
    return true;
  }
}
