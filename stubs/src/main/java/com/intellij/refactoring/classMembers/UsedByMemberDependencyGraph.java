// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The members that are not chosen but use chosen ones.
 */
public class UsedByMemberDependencyGraph<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>> implements MemberDependencyGraph<T, M> {
  private final Set<T> myMembers = new LinkedHashSet<>();
  private final Set<T> mySelected = new LinkedHashSet<>();

  /**
   * The class is ignored here; members come only from memberChanged calls, whereas the IDE's graph
   * takes them from the class.
   */
  public UsedByMemberDependencyGraph(C aClass) {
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
    for (T member : myMembers) {
      if (mySelected.contains(member)) continue;
      for (T used : MemberReferences.usedMembers(member, myMembers)) {
        if (mySelected.contains(used)) {
          result.add(used);
        }
      }
    }
    return result;
  }

  @NotNull
  @Override
  public Set<? extends T> getDependenciesOf(@NotNull T member) {
    Set<T> result = new LinkedHashSet<>();
    for (T other : myMembers) {
      if (!mySelected.contains(other) && MemberReferences.usedMembers(other, myMembers).contains(member)) result.add(other);
    }
    return result;
  }

  /**
   * "used by" and the names of the members that are not chosen but use the member.
   */
  @Nullable
  public String getElementTooltip(T element) {
    Set<? extends T> users = getDependenciesOf(element);
    if (users.isEmpty()) return null;
    StringBuilder text = new StringBuilder("used by ");
    boolean first = true;
    for (T user : users) {
      if (!first) text.append(", ");
      first = false;
      text.append(user instanceof PsiNamedElement ? ((PsiNamedElement)user).getName() : user.toString());
    }
    return text.toString();
  }
}
