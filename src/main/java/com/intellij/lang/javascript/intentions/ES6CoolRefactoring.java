/*
 * Decides whether ES6 conversions apply to an element: its dialect must be detected, must be
 * neither Nashorn nor Angular2, and must be ECMAScript 6 or TypeScript.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface ES6CoolRefactoring {

  static boolean isEs6Compatible(@NotNull PsiElement element) {
    DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(element);
    return
      optionHolder != null &&
      !optionHolder.isNashorn &&
      !optionHolder.isAngular2 && (optionHolder.isECMA6 || optionHolder.isTypeScript);
  }
}
