// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A model that reports a problem for a chosen member that others depend on in the graph's way.
 */
public abstract class DependencyMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> extends AbstractMemberInfoModel<T, M> {
  protected MemberDependencyGraph<T, M> myMemberDependencyGraph;
  private final int myProblemLevel;

  protected DependencyMemberInfoModel(@NotNull MemberDependencyGraph<T, M> memberDependencyGraph, int problemLevel) {
    myMemberDependencyGraph = memberDependencyGraph;
    myProblemLevel = problemLevel;
  }

  @Override
  public int checkForProblems(@NotNull M memberInfo) {
    if (memberInfo.isChecked()) return OK;
    T member = memberInfo.getMember();
    return myMemberDependencyGraph.getDependent().contains(member) ? myProblemLevel : OK;
  }

  @Override
  public void memberInfoChanged(@NotNull MemberInfoChange<T, M> event) {
    for (M member : event.getChangedMembers()) {
      myMemberDependencyGraph.memberChanged(member);
    }
  }
}
