// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface MemberInfoChangeListener<T extends PsiElement, M extends MemberInfoBase<T>> {
  void memberInfoChanged(@NotNull MemberInfoChange<T, M> event);
}
