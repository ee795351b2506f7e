/*
 * Offers and performs propagation of a JavaScript variable into destructuring. It starts either
 * from the variable's own declaration or from an indexed or property read whose qualifier resolves
 * to such a variable in the same file. Both the availability check and invoke first move a caret
 * that sits on whitespace to the preceding leaf, so both inspect the same element. invoke then
 * resolves the variable and hands it to the base class's invokeForVariable.
 */
package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSQualifiedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropagateToDestructuringIntention extends JSDestructuringPropagationIntentionBase {

  @Override
  @NotNull
  protected String getDescription() {
    return JSBundle.message("refactoring.destructuring.vars.intention.propagate");
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // This must match the adjustment in isAvailableOnElement; otherwise findVariable could inspect
    // a different element than the one that made the intention available.
    element = adjustElement(element);

    JSVariable variable = findVariable(element);

    invokeForVariable(project, editor, variable);
  }

  /**
   * Repeats the two availability paths in the same order: first the element's parent as a
   * variable, then the resolved qualifier of the found expression. The asserts rely on
   * isAvailableOnElement having accepted the same element beforehand.
   */
  @NotNull
  private static JSVariable findVariable(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (isAcceptableVariable(parent)) {
      return (JSVariable)parent;
    }

    JSQualifiedExpression expression = findExpression(element, e -> findIndexerOrPropertyAccess(e));
    assert expression != null;

    JSExpression expressionQualifier = expression.getQualifier();

    // With no qualifier and a destructuring parent, the expression is itself the reference to
    // resolve, just as in doCheckAvailableOnExpression. Otherwise its qualifier is resolved, e.g.
    // obj in obj.a or arr in arr[0].
    JSReferenceExpression qualifierReference = ObjectUtils.tryCast(
      (expressionQualifier == null && expression.getParent() instanceof JSDestructuringElement) ? expression : expressionQualifier,
      JSReferenceExpression.class);
    assert qualifierReference != null;

    JSVariable targetVar = (JSVariable)qualifierReference.resolve();
    assert targetVar != null;
    return targetVar;
  }

  @Override
  protected boolean isAvailableOnElement(@NotNull PsiElement element, Project project, Editor editor) {
    element = adjustElement(element);

    // Short-circuits, so the variable path and its reference search run only when the expression
    // path fails.
    return doCheckAvailableOnExpression(findExpression(element, e -> findIndexerOrPropertyAccess(e))) ||
           doCheckAvailableOnVariable(element, project, editor);
  }

  @NotNull
  private static PsiElement adjustElement(@NotNull PsiElement element) {
    // When there is no previous leaf, the whitespace element is returned unchanged.
    if (element instanceof PsiWhiteSpace) {
      PsiElement leaf = PsiTreeUtil.prevLeaf(element);
      if (leaf != null) {
        return leaf;
      }
    }
    return element;
  }

  private static boolean doCheckAvailableOnVariable(PsiElement element, Project project, Editor editor) {
    PsiElement parent = element.getParent();
    if (!isAcceptableVariable(parent)) {
      return false;
    }

    // Only references inside the variable's own file are checked, because the use scope is
    // intersected with the file scope. validateRefs gets an empty MultiMap and false here, and any
    // result other than Kind.None makes the intention available.
    return validateRefs(ReferencesSearch.search(parent, parent.getUseScope().intersectWith(GlobalSearchScope.fileScope(parent.getContainingFile()))).findAll(),
                        MultiMap.create(), project, editor, false, element) != Kind.None;
  }

  /**
   * Tries an indexer, then the base reference lookup, then the nearest enclosing reference
   * expression, which may be e itself. That reference is returned when it sits in a destructuring
   * element of a var statement. When its parent is a qualified expression, the parent is returned
   * only if it is read, so a written target such as obj.a = 1 gives null. Otherwise the reference
   * itself must be read.
   */
  @Nullable
  private static JSQualifiedExpression findIndexerOrPropertyAccess(@NotNull PsiElement e) {
    JSIndexedPropertyAccessExpression indexer = findIndexer(e);
    if (indexer != null) {
      return indexer;
    }

    JSReferenceExpression reference = findReference(e);
    if (reference != null) {
      return reference;
    }

    JSReferenceExpression referenceExpression = PsiTreeUtil.getParentOfType(e, JSReferenceExpression.class, false);
    if (referenceExpression == null) {
      return null;
    }

    PsiElement parent = referenceExpression.getParent();

    JSDestructuringElement element = ObjectUtils.tryCast(parent, JSDestructuringElement.class);
    if (element != null && element.getParent() instanceof JSVarStatement) {
      return referenceExpression;
    }
    else if (parent instanceof JSQualifiedExpression) {
      if (JSReadWriteAccessDetector.ourInstance.getExpressionAccess(parent) == ReadWriteAccessDetector.Access.Read) {
        return (JSQualifiedExpression)parent;
      }
    }
    else if (JSReadWriteAccessDetector.ourInstance.getExpressionAccess(referenceExpression) == ReadWriteAccessDetector.Access.Read) {
      return referenceExpression;
    }

    return null;
  }

  private static boolean doCheckAvailableOnExpression(@Nullable JSQualifiedExpression expression) {
    if (expression == null) {
      return false;
    }

    PsiElement expressionParent = expression.getParent();

    JSExpression qualifier = expressionParent instanceof JSDestructuringElement ? expression : expression.getQualifier();
    if (!(qualifier instanceof JSReferenceExpression)) {
      return false;
    }

    PsiElement potentialVariable = ((JSReferenceExpression)qualifier).resolve();
    // The resolved variable must be in the expression's file, which matches the file-scoped
    // reference search on the variable path.
    if (potentialVariable != null && expression.getContainingFile() == potentialVariable.getContainingFile()) {
      return isAcceptableVariable(potentialVariable);
    }
    return false;
  }
}
