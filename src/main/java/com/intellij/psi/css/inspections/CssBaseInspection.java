package com.intellij.psi.css.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The common base of the CSS inspections.
 */
public abstract class CssBaseInspection extends LocalInspectionTool {
  @Nls
  @NotNull
  @Override
  public String getGroupDisplayName() {
    return "CSS";
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  /**
   * Whether the element is plain stylesheet code worth checking: written in CSS or a dialect, and
   * free of template-language fragments.
   */
  protected boolean isSuitableElement(@NotNull PsiElement element) {
    // Validity is checked first, so the language and child lookups never run on an invalidated
    // element. Any template fragment below the element rules out the whole element.
    return element.isValid() &&
           element.getLanguage().isKindOf(CSSLanguage.INSTANCE) &&
           PsiTreeUtil.findChildOfType(element, OuterLanguageElement.class) == null;
  }
}
