// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the tooltips of the members from a provider.
 */
public class MemberInfoTooltipManager<T extends PsiElement, M extends MemberInfoBase<T>> {
  private final TooltipProvider<T, M> myProvider;

  public interface TooltipProvider<T extends PsiElement, M extends MemberInfoBase<T>> {
    String getTooltip(M memberInfo);
  }

  public MemberInfoTooltipManager(@NotNull TooltipProvider<T, M> provider) {
    myProvider = provider;
  }

  public String getTooltip(M member) {
    // Asks the provider on every call; the IDE's manager caches tooltips.
    return myProvider.getTooltip(member);
  }
}
