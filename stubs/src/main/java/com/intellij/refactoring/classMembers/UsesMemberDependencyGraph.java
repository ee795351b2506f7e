// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The members that chosen members use but that are not chosen themselves.
 */
public class UsesMemberDependencyGraph<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>> implements MemberDependencyGraph<T, M> {
  private final Set<T> myMembers = new LinkedHashSet<>();
  private final Set<T> mySelected = new LinkedHashSet<>();

  /**
   * This stub ignores all three arguments, so getDependent reports only members a chosen member
   * uses directly; IntelliJ, with recursive true, also follows what those members use.
   */
  public UsesMemberDependencyGraph(C aClass, C superClass, boolean recursive) {
  }

  @Override
  public void memberChanged(@NotNull M memberInfo) {
    T member = memberInfo.getMember();
    myMembers.add(member);
    if (memberInfo.isChecked()) mySelected.add(member);
    else mySelected.remove(member);
  }

  @NotNull
  @Override
  public Set<? extends T> getDependent() {
    Set<T> result = new LinkedHashSet<>();
    for (T member : mySelected) {
      for (T used : MemberReferences.usedMembers(member, myMembers)) {
        if (!mySelected.contains(used)) result.add(used);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public Set<? extends T> getDependenciesOf(@NotNull T member) {
    Set<T> result = new LinkedHashSet<>();
    for (T selected : mySelected) {
      if (MemberReferences.usedMembers(selected, myMembers).contains(member)) result.add(selected);
    }
    return result;
  }
}
