// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Reports chosen members that use members which are not chosen; subclasses adjust the level.
 */
public abstract class AbstractUsesDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  extends DependencyMemberInfoModel<T, M> {
  protected final C myClass;

  public AbstractUsesDependencyMemberInfoModel(C aClass, C superClass, boolean recursive) {
    super(new UsesMemberDependencyGraph<>(aClass, superClass, recursive), ERROR);
    myClass = aClass;
  }

  @Override
  public int checkForProblems(@NotNull M memberInfo) {
    int problem = super.checkForProblems(memberInfo);
    return doCheck(memberInfo, problem);
  }

  protected abstract int doCheck(@NotNull M memberInfo, int problem);
}
