/*
 * When the changed element is a C-style or doc JavaScript comment, the whole containing file
 * becomes the dirty scope for re-highlighting. For any other change it returns null, leaving the
 * scope to the platform's default handling.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.ChangeLocalityDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSCommentAnalyzeSupport implements ChangeLocalityDetector {
  @Override
  public PsiElement getChangeHighlightingDirtyScopeFor(@NotNull PsiElement changedElement)
  {
    if (changedElement instanceof PsiComment) {
      IElementType tokenType = ((PsiComment)changedElement).getTokenType();
      if (tokenType == JSTokenTypes.C_STYLE_COMMENT || tokenType == JSTokenTypes.DOC_COMMENT) {
        return changedElement.getContainingFile();
      }
    }
    return null;
  }
}
