/*
 * Supplies the usage view for converting to a class: it lists the function of each selected
 * inheritance node under a fixed header and gives no comment-reference text.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertToClassUsageViewDescriptor extends UsageViewDescriptorAdapter {
  @NotNull private final ClassInheritanceNode[] mySelectedNodes;

  public JSConvertToClassUsageViewDescriptor(@NotNull ClassInheritanceNode[] selectedNodes) {
    mySelectedNodes = selectedNodes;
  }

  @NotNull
  @Override
  public PsiElement[] getElements() {
    // Kept parallel to mySelectedNodes, so element i is the function of node i; an empty selection
    // yields an empty array.
    PsiElement[] elements = new PsiElement[mySelectedNodes.length];
    for (int i = 0; i < mySelectedNodes.length; i++) {
      ClassInheritanceNode node = mySelectedNodes[i];
      elements[i] = node.getFunction();
    }
    return elements;
  }

  @Override
  public String getProcessedElementsHeader() {
    return "Declarations to be refactored";
  }

  @Nullable
  @Override
  public String getCommentReferencesText(final int usagesCount, final int filesCount) {
    // Both counts are ignored.
    return null;
  }
}
