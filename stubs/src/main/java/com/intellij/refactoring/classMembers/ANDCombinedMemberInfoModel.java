// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows what both models allow and reports the worse of their problems.
 */
public class ANDCombinedMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  private final MemberInfoModel<T, M> myModel1;
  private final MemberInfoModel<T, M> myModel2;

  public ANDCombinedMemberInfoModel(@NotNull MemberInfoModel<T, M> model1, @NotNull MemberInfoModel<T, M> model2) {
    myModel1 = model1;
    myModel2 = model2;
  }

  @Override
  public boolean isMemberEnabled(M member) {
    return myModel1.isMemberEnabled(member) && myModel2.isMemberEnabled(member);
  }

  @Override
  public boolean isCheckedWhenDisabled(M member) {
    return myModel1.isCheckedWhenDisabled(member) && myModel2.isCheckedWhenDisabled(member);
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return myModel1.isAbstractEnabled(member) && myModel2.isAbstractEnabled(member);
  }

  @Override
  public boolean isAbstractWhenDisabled(M member) {
    return myModel1.isAbstractWhenDisabled(member) && myModel2.isAbstractWhenDisabled(member);
  }

  @Nullable
  @Override
  public Boolean isFixedAbstract(M member) {
    Boolean fixed1 = myModel1.isFixedAbstract(member);
    Boolean fixed2 = myModel2.isFixedAbstract(member);
    return fixed1 != null && fixed1.equals(fixed2) ? fixed1 : null;
  }

  @Override
  public int checkForProblems(@NotNull M member) {
    return Math.max(myModel1.checkForProblems(member), myModel2.checkForProblems(member));
  }

  @Nullable
  @Override
  public String getTooltipText(M member) {
    String tooltip = myModel1.getTooltipText(member);
    return tooltip != null ? tooltip : myModel2.getTooltipText(member);
  }

  @Override
  public void memberInfoChanged(@NotNull MemberInfoChange<T, M> event) {
    myModel1.memberInfoChanged(event);
    myModel2.memberInfoChanged(event);
  }
}
