/*
 * Declares a JavaScript code fragment that is a file, a platform code fragment and an intention
 * filter owner, adding imported elements, importing an element and top-level variants for a
 * position.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.IntentionFilterOwner;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JSExpressionCodeFragment extends JSFile, PsiCodeFragment, IntentionFilterOwner {
  @NotNull
  Collection<JSElement> getImportedElements();

  void importElement(@NotNull PsiElement element);

  @NotNull
  List<?> getTopLevelVariants(PsiElement position);
}
