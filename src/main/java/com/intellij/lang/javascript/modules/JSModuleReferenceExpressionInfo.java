package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference info for an unresolved unqualified reference, the {@code a} of {@code a.b.c}: the
 * references qualified by it form the tail, the first of them ({@code a.b}) is the parent.
 */
public class JSModuleReferenceExpressionInfo implements ModuleReferenceInfo {
  @NotNull private final JSReferenceExpression myNode;

  public JSModuleReferenceExpressionInfo(@NotNull JSReferenceExpression node) {
    myNode = node;
  }

  @Override
  public boolean needHint() {
    return true;
  }

  @Nullable
  @Override
  public String getContextName() {
    return myNode.getReferenceName();
  }

  @Nullable
  @Override
  public String getParentName() {
    JSReferenceExpression parent = getParentRef();
    return parent != null ? parent.getReferenceName() : null;
  }

  @Nullable
  @Override
  public JSReferenceExpression getParentRef() {
    PsiElement parent = myNode.getParent();
    // Only a reference that has this node as its qualifier counts. In "foo(a)" the parent of "a"
    // is not such a reference.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == myNode) {
      return (JSReferenceExpression)parent;
    }
    return null;
  }

  @NotNull
  @Override
  public List<JSReferenceExpression> getTailRefs() {
    List<JSReferenceExpression> result = new ArrayList<>();
    PsiElement current = myNode;
    PsiElement parent = current.getParent();
    // For "a.b.c" this collects [a.b, a.b.c], innermost first. It stops at the first parent not
    // qualified by the current element, such as the call in "a.b()".
    while (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == current) {
      result.add((JSReferenceExpression)parent);
      current = parent;
      parent = current.getParent();
    }
    return result;
  }

  /**
   * The elements the parent reference resolves to: for {@code a.b}, the declarations of {@code b}
   * that a module could export.
   */
  @NotNull
  @Override
  public Collection<PsiElement> getResolvedParent() {
    JSReferenceExpression parent = getParentRef();
    if (parent == null) return Collections.emptyList();
    List<PsiElement> result = new ArrayList<>();
    // Null and invalid elements are dropped, so the result can be empty even when a parent exists.
    for (ResolveResult resolveResult : parent.multiResolve(false)) {
      PsiElement element = resolveResult.getElement();
      if (element != null && element.isValid()) {
        result.add(element);
      }
    }
    return result;
  }

  @Override
  public boolean isAcceptable(@NotNull PsiElement element) {
    return true;
  }
}
