/*
 * Defines a TypeScript "cast" postfix template that wraps the selected expression in a type
 * assertion whose type the user can edit. The selector offers every non-literal expression at the
 * caret in TypeScript code. getTemplateString builds the cast around placeholder variables.
 * setVariables fills the AssertionType placeholder with the expression's expected type, falling
 * back to any.
 */
package com.intellij.lang.typescript.template.postfix

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.template.postfix.JSPostfixTemplateUtils
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix
import com.intellij.openapi.util.Conditions
import com.intellij.psi.PsiElement

class TypeScriptCastPostfixTemplate : StringBasedPostfixTemplate(
  "cast",
  "(<any>value)",
  JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(Conditions
                                            .and(JSPostfixTemplateUtils.DEFAULT_AND_NON_LITERAL_CONDITION, JSPostfixTemplateUtils.TYPESCRIPT_CONDITION))) {
  override fun getTemplateString(element: PsiElement): String? {
    // JSInsertCastFix chooses the cast syntax for this element; $AssertionType$ is filled in
    // setVariables and the outer parentheses keep the cast grouped.
    return "(" + JSInsertCastFix.getCast("\$AssertionType\$", "\$expr\$", element) + ")"
  }

  override fun setVariables(template: Template, element: PsiElement) {
    super.setVariables(template, element)
    val typeText = getTypeText(element)
    val expression = TextExpression(typeText)
    // The same TextExpression serves as value and default, and true makes the caret always stop
    // here so the type can be edited.
    template.addVariable("AssertionType", expression, expression, true)
  }

  fun getTypeText(element: PsiElement): String {
    if (element !is JSExpression) {
      return JSAnyType.get(element, true).getTypeText(JSType.TypeTextFormat.CODE)
    }
    // For x passed to a parameter typed string, the expected type is string and the template
    // yields a cast to string; with no expected type it falls back to any.
    val type = JSDialectSpecificHandlersFactory.findExpectedType(element)
    return (if (type == null) JSAnyType.get(element, true) else type)!!
      .getTypeText(JSType.TypeTextFormat.CODE)
  }

  /**
   * A null expression throws instead of returning an element to remove.
   */
  override fun getElementToRemove(expr: PsiElement?): PsiElement {
    return if (expr != null) expr else throw NullPointerException()
  }
}
