/*
 * A quick fix built on a constructor that sets the constructor's visibility to the access type
 * chosen when the fix was created. The keyword of that access type goes into the fix's text, while
 * the family name stays the same for every access type.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Widens the access of a constructor that a new expression cannot reach, e.g. makes a private
 * constructor protected or public.
 */
public class TypeScriptChangeConstructorAccessRightsFix extends LocalQuickFixOnPsiElement {
  @NotNull private final JSAttributeList.AccessType myAccessType;

  public TypeScriptChangeConstructorAccessRightsFix(@NotNull JSFunction constructor, @NotNull JSAttributeList.AccessType accessType) {
    super(constructor);
    myAccessType = accessType;
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    return "Make constructor " + JSVisibilityUtil.getVisibilityKeyword(myAccessType);
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    // Leaves out the access type, so fixes that target different visibilities fall into one
    // family.
    return "Change constructor access";
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // Acts only when the element the fix was built on is still a function; otherwise invoke
    // changes nothing.
    if (startElement instanceof JSFunction) {
      JSChangeVisibilityUtil.setVisibility((JSFunction)startElement, myAccessType);
    }
  }
}
