/*
 * Base for JavaScript intentions: availability is left to IntentionAndInspectionFilter for the
 * concrete intention class and the element. The static helpers let subclasses find the declaration
 * enclosing an element, but only while the element lies in the declaration's head.
 * findParentNamedElement goes through findParentVariable for variable types, and both check the
 * position with isAcceptableRangeForNamedElement.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.javascript.highlighting.IntentionAndInspectionFilter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptIntention extends PsiElementBaseIntentionAction {
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return IntentionAndInspectionFilter.isIntentionSupportedForElement(this.getClass(), element);
  }

  @Nullable
  protected static <T extends JSElement> T findParentNamedElement(@NotNull PsiElement element, @NotNull Class<T> elementClass) {
    // Variable types are tried first so that an element on the var keyword still resolves to a
    // variable; a miss falls through to the nearest ancestor of elementClass.
    if (elementClass.isAssignableFrom(JSFieldVariable.class)) {
      T variable = elementClass.cast(findParentVariable(element, JSFieldVariable.class));
      if (variable != null) return variable;
    }

    final T el = PsiTreeUtil.getParentOfType(element, elementClass);

    if (el == null) return null;

    return isAcceptableRangeForNamedElement(element, el) ? el : null;
  }

  @Nullable
  protected static <T extends JSFieldVariable> T findParentVariable(@NotNull PsiElement element, @NotNull Class<T> elementClass) {
    // Whichever of a var statement or elementClass is nearer wins; when it is the statement, e.g.
    // with the element on `var`, its first variable is tested.
    final PsiElement psiElement = PsiTreeUtil.getParentOfType(element, JSVarStatement.class, elementClass);
    if (psiElement == null) return null;

    final T variable = ObjectUtils.tryCast(psiElement, elementClass);

    if (variable != null) return isAcceptableRangeForNamedElement(element, variable) ? variable : null;

    if (psiElement instanceof JSVarStatement) {
      final T firstVar = ObjectUtils.tryCast(ArrayUtil.getFirstElement(((JSVarStatement)psiElement).getVariables()), elementClass);
      return firstVar != null && isAcceptableRangeForNamedElement(element, firstVar) ? firstVar : null;
    }
    return null;
  }

  /**
   * A function is checked only against its parameter list and any other named element against its
   * name. An element starting past that end is rejected, e.g. anything in a function body starts
   * after `)`.
   */
  private static boolean isAcceptableRangeForNamedElement(@NotNull PsiElement element, @NotNull JSElement declaration) {
    final int startOffset = element.getTextRange().getStartOffset();
    if (declaration instanceof JSFunction) {
      final JSParameterList parameterList = ((JSFunction)declaration).getParameterList();
      if (parameterList != null && startOffset > parameterList.getTextRange().getEndOffset()) return false;
    }
    else if (declaration instanceof JSNamedElement) {
      final PsiElement nameIdentifier = ((JSNamedElement)declaration).getNameIdentifier();
      if (nameIdentifier != null && startOffset > nameIdentifier.getTextRange().getEndOffset()) return false;
    }

    if (declaration instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)declaration).getAttributeList();
      if (attributeList == null) {
        return true;
      }
      final ES6Decorator lastDecorator = ArrayUtil.getLastElement(attributeList.getDecorators());
      // An element starting on or before the end of the last decorator is also rejected, so
      // decorators do not count as the declaration's head.
      if (lastDecorator != null && startOffset <= lastDecorator.getTextRange().getEndOffset()) {
        return false;
      }
    }
    return true;
  }
}
