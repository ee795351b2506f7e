/*
 * Tells reads of script values from writes by delegating each call to the rules of the element's
 * own dialect. The rules are chosen anew for every element passed in.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;

/**
 * Tells reads of script values from writes, by the rules of the dialect of each element.
 */
public class JSReadWriteAccessDetector extends ReadWriteAccessDetector {
  /**
   * A shared instance; it holds no state of its own.
   */
  public static final JSReadWriteAccessDetector ourInstance = new JSReadWriteAccessDetector();

  @Override
  public boolean isReadWriteAccessible(@NotNull PsiElement element) {
    return getDetector(element).isReadWriteAccessible(element);
  }

  @Override
  public boolean isDeclarationWriteAccess(@NotNull PsiElement element) {
    return getDetector(element).isDeclarationWriteAccess(element);
  }

  @NotNull
  @Override
  public Access getReferenceAccess(@NotNull PsiElement referencedElement, @NotNull PsiReference reference) {
    // The referenced element is ignored, and the access is judged from the reference's own element
    // in the code.
    return getExpressionAccess(reference.getElement());
  }

  @NotNull
  @Override
  public Access getExpressionAccess(@NotNull PsiElement expression) {
    return getDetector(expression).getExpressionAccess(expression);
  }

  @NotNull
  private static JSDialectSpecificReadWriteAccessDetector getDetector(@NotNull PsiElement element) {
    // The rules come from the dialect handler factory for the element's dialect, so each dialect
    // can replace the default rules.
    return JSDialectSpecificHandlersFactory.forElement(element).getReadWriteAccessDetector();
  }
}
