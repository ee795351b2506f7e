// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The members whose state changed.
 */
public class MemberInfoChange<T extends PsiElement, U extends MemberInfoBase<T>> {
  private final Collection<U> myChangedMembers;

  public MemberInfoChange(@NotNull Collection<U> changedMembers) {
    myChangedMembers = changedMembers;
  }

  @NotNull
  public Collection<U> getChangedMembers() {
    return myChangedMembers;
  }
}
