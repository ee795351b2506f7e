/*
 * TypeScript-only variant that offers unused constructor parameters and turns the selected ones
 * into parameter properties by giving each the chosen visibility modifier.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSIntroduceParameterPropertiesIntention extends JSInitializeFieldsIntentionBase {
  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return "Introduce parameter-properties for unused parameters";
  }

  @Override
  protected String getDialogTitle() {
    return "Select Parameters to Convert to Parameter-Properties";
  }

  @Override
  protected ImplicitFields includeImplicitFields(PsiElement element) {
    // Parameters are kept even if a same-named this.name is assigned; only parameters copied into
    // this via this.x = p are dropped.
    return ImplicitFields.EXCLUDE;
  }

  @Override
  protected boolean isPassingDialect(DialectOptionHolder dialectOptionHolder) {
    return dialectOptionHolder.isTypeScript;
  }

  @Override
  protected void doInvoke(Project project, JSFunction jsFunction, List<JSNamedElement> elements) {
    // No class member is created; in TypeScript, the modifier on the parameter itself declares the
    // property.
    for (JSNamedElement element : elements) {
      applyAccessType(((JSAttributeListOwner)element), project);
    }
  }
}
