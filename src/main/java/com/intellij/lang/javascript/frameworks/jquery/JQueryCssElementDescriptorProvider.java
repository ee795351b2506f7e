/*
 * Adapts the CSS descriptor provider to jQuery selector files. It claims a context only when the
 * element is valid and its containing file uses JQueryCssLanguage, and it reports the jQuery
 * context type wherever the base provider gives NONAME or NONE.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorProviderImpl;

import org.jetbrains.annotations.Nullable;

public class JQueryCssElementDescriptorProvider extends CssElementDescriptorProviderImpl {

  @Override
  public CssContextType getCssContextType(@Nullable PsiElement context) {
    CssContextType ruleType = super.getCssContextType(context);
    return ruleType == CssContextType.NONAME || ruleType == CssContextType.NONE ? CssContextType.JQUERY : ruleType;
  }

  @Override
  public boolean isMyContext(@Nullable PsiElement context) {
    // Invalid elements are rejected before getContainingFile is called on them.
    if (context == null || !context.isValid()) return false;
    PsiFile containingFile = context.getContainingFile();
    return containingFile != null && containingFile.getLanguage() == (JQueryCssLanguage.INSTANCE);
  }


}
