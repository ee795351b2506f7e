/*
 * Quick fix that adds the readonly modifier to the element a problem was reported on. It wraps the
 * element's attribute list, switches READONLY on in the wrapper, and then applies the wrapper back
 * to the same element.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class MakeTypeScriptFieldReadonlyFix implements LocalQuickFix {
  @Nls
  @NotNull
  @Override
  public String getName() {
    return JSBundle.message("typescript.make.field.readonly");
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // The field-readonly inspection registers its problem on the field statement or constructor
    // parameter itself, so the descriptor's element is expected to own an attribute list.
    assert element instanceof JSAttributeListOwner;
    JSAttributeListWrapper attrWrapper = new JSAttributeListWrapper((JSAttributeListOwner) element);
    // The modifier is changed on the wrapper first, and applyTo then hands that state to the
    // element.
    attrWrapper.overrideModifier(JSAttributeList.ModifierType.READONLY, true);
    attrWrapper.applyTo((JSAttributeListOwner) element);
  }
}
