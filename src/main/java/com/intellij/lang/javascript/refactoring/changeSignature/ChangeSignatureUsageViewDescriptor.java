package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The usage view of Change Signature: the declarations whose signature changes (the method, its
 * overrides and the functions the new parameters are propagated to) are the processed elements;
 * the calls are the references.
 */
public class ChangeSignatureUsageViewDescriptor extends UsageViewDescriptorAdapter {
  private final PsiElement[] myDeclarations;

  public ChangeSignatureUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    List<PsiElement> declarations = new ArrayList<>();
    for (UsageInfo usage : usages) {
      // Other usages are the calls and count as references; every other usage is a declaration and
      // is listed as processed.
      if (usage instanceof JSChangeSignatureProcessor.OtherUsageInfo) continue;
      PsiElement element = usage.getElement();
      // Usages whose element is gone are left out.
      if (element != null) declarations.add(element);
    }
    // Fixed at construction; usages added later do not show here.
    myDeclarations = declarations.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement @NotNull [] getElements() {
    return myDeclarations;
  }

  @Override
  public String getProcessedElementsHeader() {
    return RefactoringBundle.message("changeSignature.refactoring.name");
  }
}
