// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A model that allows every choice; its tooltips come from a tooltip provider.
 */
public class AbstractMemberInfoModel<T extends PsiElement, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  private MemberInfoTooltipManager<T, M> myTooltipManager;

  @Override
  public boolean isMemberEnabled(M member) {
    return true;
  }

  @Override
  public boolean isCheckedWhenDisabled(M member) {
    return false;
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return false;
  }

  @Override
  public boolean isAbstractWhenDisabled(M member) {
    return false;
  }

  @Nullable
  @Override
  public Boolean isFixedAbstract(M member) {
    return null;
  }

  @Override
  public int checkForProblems(@NotNull M member) {
    return OK;
  }

  @Override
  public void memberInfoChanged(@NotNull MemberInfoChange<T, M> event) {
  }

  public void setTooltipProvider(@NotNull MemberInfoTooltipManager.TooltipProvider<T, M> provider) {
    myTooltipManager = new MemberInfoTooltipManager<>(provider);
  }

  @Nullable
  @Override
  public String getTooltipText(M member) {
    return myTooltipManager == null ? null : myTooltipManager.getTooltip(member);
  }
}
