// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * Which chosen members depend on which others.
 */
public interface MemberDependencyGraph<T extends PsiElement, M extends MemberInfoBase<T>> {
  void memberChanged(@NotNull M memberInfo);

  @NotNull
  Set<? extends T> getDependent();

  @NotNull
  Set<? extends T> getDependenciesOf(@NotNull T member);
}
