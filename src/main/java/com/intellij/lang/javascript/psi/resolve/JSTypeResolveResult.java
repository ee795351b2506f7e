/*
 * Holds the outcome of resolving a type: a qualified name and the PSI elements it resolved to. A
 * null element collection is kept apart from an empty one. The name can be passed in directly or
 * derived from the first element.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeResolveResult {

  private final String myQualifiedName;
  private final Collection<? extends PsiElement> myElements;

  @NotNull
  private static String getQualifiedName(Collection<? extends PsiElement> _elements) {
    // Only the first element is consulted; any elements after it do not affect the name.
    PsiElement element = ContainerUtil.getFirstItem(_elements);
    // A first element that is not a JSPsiElementBase, or that reports a null name, still produces
    // a non-null string here.
    return StringUtil.notNullize(element instanceof JSPsiElementBase? ((JSPsiElementBase)element).getQualifiedName():"");
  }

  public JSTypeResolveResult(@Nullable Collection<? extends PsiElement> _elements) {
    this(getQualifiedName(_elements), _elements);
  }

  public JSTypeResolveResult(@NotNull String qualifiedName, @Nullable Collection<? extends PsiElement> elements) {
    myQualifiedName = qualifiedName;
    myElements = elements;
  }

  @NotNull
  public String getQualifiedName() {
    return myQualifiedName;
  }

  /**
   * True for any non-null collection, including an empty one, so this tells whether a collection
   * was supplied, not whether it holds items.
   */
  public boolean hasElements() {
    return myElements != null;
  }

  @NotNull
  public Collection<? extends PsiElement> getElements() {
    return myElements != null ? myElements : Collections.<PsiElement>emptyList();
  }
}
