/*
 * Describes a JSX tag by its tag name and accepts only elements that could be React components as
 * import targets.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSLiteralExpressionReferenceInfo extends JSSimpleModuleReferenceInfo {
  public JSLiteralExpressionReferenceInfo(final JSXmlLiteralExpression expression) {
    super(expression.getName());
  }

  @Override
  public boolean isAcceptable(@NotNull final PsiElement elementToImport) {
    return ReactXmlExtension.isPossibleReactComponent(elementToImport);
  }
}
