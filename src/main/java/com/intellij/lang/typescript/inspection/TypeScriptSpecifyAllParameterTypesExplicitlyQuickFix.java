/*
 * Quick fix that, starting from the parameter enclosing the problem element, runs
 * TypescriptSpecifyTypeExplicitlyQuickFix.doSpecifyExplicitType on every element of that parameter
 * list. shouldSuggestMultiParamFix decides whether offering this bulk fix makes sense for a given
 * parameter.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix implements LocalQuickFix {
  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("typescript.specify.all.param.types.explicitly");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The problem element may sit inside the parameter, so the nearest enclosing JSParameter is
    // looked up; the fix relies on there being one.
    JSParameter element = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSParameter.class);
    assert element != null;
    doSpecifyAllParameterTypes(element);
  }

  public static void doSpecifyAllParameterTypes(@NotNull final JSParameter element) {
    final PsiElement parent = element.getParent();
    assert parent instanceof JSParameterList;
    // Every element of the list is passed on, including ones that already have a type.
    for (JSParameterListElement parameter : ((JSParameterList)parent).getParameters()) {
      TypescriptSpecifyTypeExplicitlyQuickFix.doSpecifyExplicitType(parameter);
    }
  }

  public static boolean shouldSuggestMultiParamFix(JSParameter parameter) {
    PsiElement parent = parameter.getParent();
    if (!(parent instanceof JSParameterList)) {
      return false;
    }
    final JSParameterListElement[] parameters = ((JSParameterList)parent).getParameters();
    if (parameters.length < 2) {
      return false;
    }
    // Counts only JSParameter entries lacking a type element: (a, b: string, c) gives 2 and
    // returns true, while (a, b: string) gives 1 and returns false.
    int simpleParamCount = 0;
    for (JSParameterListElement parameterListElement : parameters) {
      if (parameterListElement instanceof JSParameter) {
        if (parameterListElement.getTypeElement() == null) {
          simpleParamCount ++;
        }
      }
    }
    return simpleParamCount > 1;
  }
}
