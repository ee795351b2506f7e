// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.inline;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class GenericInlineHandler {
  private GenericInlineHandler() {
  }

  /**
   * The references, grouped by file, from the end of each file to its start, so that inlining one
   * does not move the text of the ones still to come.
   */
  public static PsiReference @NotNull [] sortDepthFirstRightLeftOrder(@NotNull Collection<? extends PsiReference> allReferences) {
    List<PsiReference> references = new ArrayList<>(allReferences);
    references.sort(Comparator.<PsiReference, String>comparing(reference -> fileName(reference.getElement()))
                      .thenComparing(Comparator.comparingInt(GenericInlineHandler::startOffset).reversed()));
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static String fileName(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? "" : String.valueOf(file.getVirtualFile() != null ? file.getVirtualFile().getPath() : file.getName());
  }

  private static int startOffset(@NotNull PsiReference reference) {
    return reference.getElement().getTextRange().getStartOffset() + reference.getRangeInElement().getStartOffset();
  }
}
