/*
 * Extension point through which other plugins report that a Flow checker covers a given element.
 * isServiceActive is true once any registered provider accepts the element, and
 * FlowJSAnnotatingVisitor then discards its own problem reports.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface FlowJSAnnotatorCheckerProvider {
  ExtensionPointName<FlowJSAnnotatorCheckerProvider> EP = ExtensionPointName.create(
    "JavaScript.FlowJSAnnotatorCheckerProvider");

  boolean isAvailable(@NotNull PsiElement psiElement);

  static boolean isServiceActive(@NotNull PsiElement context) {
    // When the root area has no such extension point registered, the answer is false without
    // asking any provider.
    if (!Extensions.getArea(null).hasExtensionPoint(EP.getName())) {
      return false;
    }

    for (FlowJSAnnotatorCheckerProvider provider : EP.getExtensionList()) {
      if (provider.isAvailable(context)) {
        return true;
      }
    }

    return false;
  }
}
