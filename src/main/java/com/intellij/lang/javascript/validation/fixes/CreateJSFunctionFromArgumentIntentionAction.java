/*
 * Fills in the function that a create fix writes for a missing callback name, using the function
 * type expected at the argument position. Each parameter of that type becomes an editable template
 * variable, and in TypeScript or ECMA4 the parameter types and the return type follow as
 * colon-prefixed annotations. addParameters and addReturnType each call getExpectedFunctionType on
 * their own, so when no function type is expected the function gets an empty parameter list and no
 * return type. A qualified reference is made static when the constructor's staticFix flag is set.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing function passed as an argument, like a callback: its parameters and return type
 * come from the function type the argument position expects.
 */
public class CreateJSFunctionFromArgumentIntentionAction extends CreateJSFunctionIntentionAction {
  /**
   * Set from staticFix; isStaticContext uses it only when the reference has a qualifier.
   */
  private final boolean myStatic;

  /**
   * @param scope      the qualifier of the argument, which makes the function a method
   * @param staticFix  whether a method is created as a static one
   */
  public CreateJSFunctionFromArgumentIntentionAction(@NotNull String functionName, @Nullable JSExpression scope, boolean staticFix) {
    super(functionName, scope != null, false);
    myStatic = staticFix;
  }

  @Override
  protected boolean isStaticContext(@NotNull JSReferenceExpression expression) {
    // && binds before ||, so a qualified reference with myStatic set is static; in every other
    // case the inherited rule decides.
    return myStatic && expression.getQualifier() != null || super.isStaticContext(expression);
  }

  @Override
  protected void addParameters(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent) {
    // With no expected function type, nothing is written between the parentheses.
    final JSFunctionType functionType = getExpectedFunctionType(expression);
    if (functionType == null) return;
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(anchorParent);
    final boolean typed = dialect != null && (dialect.isTypeScript || dialect.isECMA4);
    final List<JSParameterTypeDecorator> parameters = functionType.getParameters();
    for (int i = 0; i < parameters.size(); i++) {
      final JSParameterTypeDecorator parameter = parameters.get(i);
      // An unnamed parameter is named by its 1-based position: if the third parameter of (string,
      // number, boolean) has no name, it becomes p3.
      final String name = parameter.getName() != null ? parameter.getName() : "p" + (i + 1);
      // The separator goes before every parameter except the first, so the list never ends in a
      // comma.
      if (i > 0) template.addTextSegment(", ");
      final Expression nameExpression = new ConstantNode(name);
      // The name is both the expression and the default value, and the variable is a stop the user
      // can tab to and rename.
      template.addVariable(name, nameExpression, nameExpression, true);
      final JSType type = parameter.getSimpleType();
      // Annotations are written only in typed dialects, and only for parameters with a simple
      // type; the others stay bare, as in "p1, p2:number".
      if (typed && type != null) {
        template.addTextSegment(":");
        addTypeVariable(template, name, expression, getTypeText(type, anchorParent));
      }
    }
  }

  @Override
  protected void addReturnType(Template template, JSReferenceExpression expression, @NotNull PsiElement anchorParent) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(anchorParent);
    final JSFunctionType functionType = getExpectedFunctionType(expression);
    final JSType returnType = functionType != null ? functionType.getReturnType() : null;
    // In an untyped dialect, or without an expected return type, the function gets no annotation
    // at all.
    if (dialect == null || !(dialect.isTypeScript || dialect.isECMA4) || returnType == null) return;
    template.addTextSegment(":");
    final Expression typeExpression = new ConstantNode(getTypeText(returnType, anchorParent));
    // The return type is a single editable variable named "__Type", prefilled with the type text.
    template.addVariable("__Type", typeExpression, typeExpression, true);
  }

  @Nullable
  private static JSFunctionType getExpectedFunctionType(@Nullable JSReferenceExpression expression) {
    // addReturnType may pass a null reference, so a null reference yields no type here.
    if (expression == null) return null;
    final JSType expected = JSTypeUtils.getValuableType(JSDialectSpecificHandlersFactory.findExpectedType(expression));
    // An expected type that is not a function type gives null, the same as having no expected
    // type.
    return expected instanceof JSFunctionType ? (JSFunctionType)expected : null;
  }
}
