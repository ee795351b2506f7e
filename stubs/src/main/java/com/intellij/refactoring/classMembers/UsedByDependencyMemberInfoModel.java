// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Warns about chosen members that members left behind still use.
 */
public class UsedByDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  extends DependencyMemberInfoModel<T, M> {
  public UsedByDependencyMemberInfoModel(@NotNull C aClass) {
    super(new UsedByMemberDependencyGraph<>(aClass), WARNING);
  }
}
