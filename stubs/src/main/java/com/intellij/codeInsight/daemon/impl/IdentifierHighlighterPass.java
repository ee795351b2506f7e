// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Highlights the usages of the identifier at the caret.
 */
public final class IdentifierHighlighterPass {
  private IdentifierHighlighterPass() {
  }

  /**
   * The ranges (in the file) of the references to the target in the file, and, when asked for and the target is in the
   * file, of the target's name.
   */
  @NotNull
  public static Collection<TextRange> getUsages(@NotNull PsiElement target, @NotNull PsiFile file, boolean withDeclarations) {
    List<TextRange> result = new ArrayList<>();
    file.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        TextRange elementRange = element.getTextRange();
        if (elementRange != null) {
          for (PsiReference reference : element.getReferences()) {
            if (reference.isReferenceTo(target)) {
              result.add(reference.getRangeInElement().shiftRight(elementRange.getStartOffset()));
            }
          }
        }
        super.visitElement(element);
      }
    });
    if (withDeclarations && target.getContainingFile() == file) {
      PsiElement nameIdentifier = target instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)target).getNameIdentifier() : null;
      TextRange range = nameIdentifier != null ? nameIdentifier.getTextRange() : null;
      if (range != null) {
        result.add(range);
      }
    }
    return result;
  }
}
