// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A search scope made of PSI elements: the search looks inside these elements only.
 */
public class LocalSearchScope extends SearchScope {
  private final PsiElement[] myScope;
  private final String myDisplayName;

  public LocalSearchScope(@NotNull PsiElement scope) {
    this(new PsiElement[]{scope});
  }

  public LocalSearchScope(@NotNull PsiElement scope, @Nullable String displayName) {
    this(new PsiElement[]{scope}, displayName);
  }

  public LocalSearchScope(@NotNull PsiElement[] scope) {
    this(scope, null);
  }

  public LocalSearchScope(@NotNull PsiElement[] scope, @Nullable String displayName) {
    myScope = scope;
    myDisplayName = displayName;
  }

  @NotNull
  public PsiElement[] getScope() {
    return myScope;
  }

  @NotNull
  public VirtualFile[] getVirtualFiles() {
    Set<VirtualFile> files = new LinkedHashSet<>();
    for (PsiElement element : myScope) {
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
      if (virtualFile != null) files.add(virtualFile);
    }
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return myDisplayName != null ? myDisplayName : "<local scope>";
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    return Arrays.asList(getVirtualFiles()).contains(file);
  }

  /**
   * Whether the element lies inside one of the scope's elements.
   */
  public boolean containsElement(@NotNull PsiElement element) {
    for (PsiElement scopeElement : myScope) {
      if (PsiTreeUtil.isAncestor(scopeElement, element, false)) return true;
    }
    return false;
  }

  @NotNull
  @Override
  public SearchScope intersectWith(@NotNull SearchScope scope) {
    if (scope instanceof LocalSearchScope) {
      return intersectWith((LocalSearchScope)scope);
    }
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement element : myScope) {
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
      if (virtualFile == null || scope.contains(virtualFile)) result.add(element);
    }
    return new LocalSearchScope(result.toArray(PsiElement.EMPTY_ARRAY), myDisplayName);
  }

  /**
   * The elements of either scope that lie inside an element of the other one.
   */
  @NotNull
  public LocalSearchScope intersectWith(@NotNull LocalSearchScope scope) {
    Set<PsiElement> result = new LinkedHashSet<>();
    for (PsiElement element : myScope) {
      if (scope.containsElement(element)) result.add(element);
    }
    for (PsiElement element : scope.myScope) {
      if (containsElement(element)) result.add(element);
    }
    return new LocalSearchScope(result.toArray(PsiElement.EMPTY_ARRAY), myDisplayName);
  }

  @NotNull
  @Override
  public SearchScope union(@NotNull SearchScope scope) {
    if (scope instanceof LocalSearchScope) {
      Set<PsiElement> result = new LinkedHashSet<>(Arrays.asList(myScope));
      result.addAll(Arrays.asList(((LocalSearchScope)scope).myScope));
      return new LocalSearchScope(result.toArray(PsiElement.EMPTY_ARRAY));
    }
    return scope.union(this);
  }

  @Override
  public String toString() {
    return getDisplayName() + ": " + Arrays.toString(myScope);
  }
}
