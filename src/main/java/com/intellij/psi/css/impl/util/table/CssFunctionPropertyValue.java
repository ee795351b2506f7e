/*
 * Matches a function call by name, ignoring case and any vendor prefix, either on the element
 * itself or on its first direct CssFunction child. The leaf value used for completion is the name
 * with empty parentheses.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call of the named function, completed as "name()". An optional function may also be left out.
 */
public class CssFunctionPropertyValue extends CssPropertyValueImpl {
  @NotNull private final String myFunctionName;
  private final boolean myOptional;

  public CssFunctionPropertyValue(@NotNull String functionName, boolean optional) {
    // For "rgb" the leaf text is "rgb()"; the bare name is kept separately for matching.
    super(functionName + "()");
    myFunctionName = functionName;
    myOptional = optional;
  }

  @NotNull
  public String getFunctionName() {
    return myFunctionName;
  }

  public boolean isOptional() {
    return myOptional;
  }

  @Override
  public boolean isValueBelongs(@Nullable PsiElement element) {
    if (element == null) return false;
    CssFunction function = element instanceof CssFunction ? (CssFunction)element : PsiTreeUtil.getChildOfType(element, CssFunction.class);
    // Only the written name loses its prefix: "-webkit-Linear-Gradient" becomes "Linear-Gradient",
    // which equals "linear-gradient" ignoring case.
    return function != null && StringUtil.equalsIgnoreCase(CssPropertyUtil.getElementNameWithoutVendorPrefix(function.getName()), myFunctionName);
  }
}
