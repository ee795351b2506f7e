/*
 * Suggests variable names for the place where the template expands, using the name suggestion
 * utility. A fixed initial name, if one was given to the constructor, is added in front of the
 * generated names. getNames is shared by calculateResult, which takes the first name, and by
 * calculateLookupItems, which offers the whole list. Because of this, the inserted value is always
 * the first entry of the popup.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSSuggestVariableNameMacro extends Macro {

  /**
   * Null when the no-argument constructor is used; otherwise this name is put at the head of every
   * suggestion list.
   */
  private final String myInitialName;

  public JSSuggestVariableNameMacro() {
    myInitialName = null;
  }

  public JSSuggestVariableNameMacro(String initialName) {
    myInitialName = initialName;
  }

  @Override
  public String getName() {
    return "jsSuggestVariableName";
  }

  @Override
  public String getPresentableName() {
    return JSBundle.message("macro.js.suggest.variable.name");
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    return "o";
  }

  @Override
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    final String[] names = getNames(context);
    // With no suggestions at all, the macro returns null.
    if (names.length == 0) return null;

    return new TextResult(names[0]);
  }

  @Override
  public LookupElement[] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    final String[] names = getNames(context);

    // A single name is already inserted by calculateResult, so a popup is built only when there
    // are at least two choices.
    if (names.length < 2) {
      return null;
    }

    final LookupElement[] result = new LookupElement[names.length];
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      result[i] = LookupElementBuilder.create(name);
    }

    return result;
  }

  private String[] getNames(ExpressionContext context) {
    PsiElement place = JSMacroUtil.getElementFromContext(context);
    List<String> names = JSNameSuggestionsUtil.generateVariableNamesAtPlace(place);
    // Putting the initial name at index 0 makes it the computed result. Names are not
    // de-duplicated, so a generated name equal to it appears twice.
    if (myInitialName != null) names.add(0, myInitialName);
    return ContainerUtil.toArray(names, String[]::new);
  }

  @Override
  public boolean isAcceptableInContext(TemplateContextType context) {
    return JSMacroUtil.isJSLikeContext(context);
  }
}
