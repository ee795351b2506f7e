// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public interface FormattingModelBuilder {
  @NotNull
  FormattingModel createModel(PsiElement element, CodeStyleSettings settings);
}
