/*
 * Reuses the HTML class-attribute selection handling for elements directly inside JSX attribute
 * values, with className as the attribute name.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.HtmlSelectioner;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSXClassNameValueSelectioner extends HtmlSelectioner {

  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e.getParent() instanceof JSXmlAttributeValueImpl;
  }

  @Override
  protected @NotNull String getClassAttributeName() {
    return "className";
  }
}
