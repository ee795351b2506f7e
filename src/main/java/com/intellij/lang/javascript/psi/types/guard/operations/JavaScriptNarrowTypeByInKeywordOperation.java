/*
 * JavaScript narrowing by an `in` check: on the true branch the checked property is appended to
 * the type, and on the false branch the type passes through unchanged.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class JavaScriptNarrowTypeByInKeywordOperation extends TypeScriptNarrowTypeByInKeywordOperation {

  public JavaScriptNarrowTypeByInKeywordOperation(@NotNull JSTypeOperation prev, @NotNull PsiElement propertySource, @NotNull String property,
                                                  boolean assumeTrue) {
    super(prev, propertySource, property, assumeTrue);
  }

  @Override
  public @NotNull JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // A false `in` result adds no information here, so no property is removed.
    if (!myAssumeTrue) return type;
    return JSTypeGuardUtil.appendProperty(type, myProperty, myNavigationElement, context.getContextReference());
  }
}
