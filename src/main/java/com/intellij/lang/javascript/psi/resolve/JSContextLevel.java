/*
 * Pairs a namespace with a relative level and decides whether a given element is visible from that
 * level. The namespace's local scope, JSDoc source and locality drive each check.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextLevel {
  @NotNull
  public final JSNamespace myNamespace;
  public final int myRelativeLevel;

  public JSContextLevel(@NotNull JSNamespace namespace, int relativeLevel) {
    myNamespace = namespace;
    myRelativeLevel = relativeLevel;
  }

  public String toString() {
    return myNamespace.toString() + " ," + myRelativeLevel;
  }

  /**
   * With a local scope, the element must lie lexically inside it. Otherwise, local elements from
   * another file are rejected, JSDoc levels accept everything else, and explicitly namespaced
   * local elements need a local level.
   */
  public boolean isElementInScope(@NotNull JSPsiElementBase element, @Nullable PsiFile elementFile,
                                  @NotNull JSNamespace elementJSNamespace,
                                  @NotNull PsiFile currentFile) {
    PsiElement localScope = myNamespace.getLocalScope();
    if (localScope != null) {
      PsiElement e = element;
      // Climbs the element's enclosing lexical scopes until one equals the local scope, or the
      // chain yields null.
      while (e != null) {
        if (localScope.equals(e)) return true;
        e = JSUseScopeProvider.getLexicalScopeOrFile(e);
      }

      return false;
    } else {
      boolean isElementLocal = elementJSNamespace.isLocal();
      if (isElementLocal && !currentFile.isEquivalentTo(elementFile)) {
        return false;
      }
      // Checked after the file test, so JSDoc levels still exclude another file's local elements.
      if (isFromJSDoc()) return true;

      if (isElementLocal && element.isNamespaceExplicitlyDeclared()) {
        return myNamespace.isLocal();
      }

      return true;
    }
  }

  public boolean isGlobal() {
    return !myNamespace.isLocal();
  }

  @Nullable
  public PsiFile getScopeFile() {
    PsiElement localScope = myNamespace.getLocalScope();
    // Null for a level whose namespace has no local scope.
    return localScope != null ? localScope.getContainingFile():null;
  }

  public boolean isFromJSDoc() {
    return myNamespace.getSourceElement() instanceof JSDocComment;
  }
}
