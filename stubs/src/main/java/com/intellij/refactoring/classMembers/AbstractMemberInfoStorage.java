// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The member infos of a class and of the classes between it and its base classes, built once per
 * class. Subclasses fill the map from each class to its subclasses.
 */
public abstract class AbstractMemberInfoStorage<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>> {
  protected final C myClass;
  protected final MemberInfoBase.Filter<T> myFilter;
  private final Map<C, Set<C>> myClassToSubclassesMap = new HashMap<>();
  private final Map<C, List<M>> myClassToMemberInfoMap = new HashMap<>();

  public AbstractMemberInfoStorage(C aClass, MemberInfoBase.Filter<T> memberInfoFilter) {
    myClass = aClass;
    myFilter = memberInfoFilter;
    buildSubClassesMap(aClass);
  }

  protected abstract boolean isInheritor(C baseClass, C aClass);

  protected abstract void extractClassMembers(C aClass, ArrayList<M> temp);

  protected abstract boolean memberConflict(T member1, T member);

  protected abstract void buildSubClassesMap(C aClass);

  @NotNull
  protected Set<C> getSubclasses(C aClass) {
    return myClassToSubclassesMap.computeIfAbsent(aClass, c -> new LinkedHashSet<>());
  }

  @NotNull
  public List<M> getClassMemberInfos(C aClass) {
    return myClassToMemberInfoMap.computeIfAbsent(aClass, c -> {
      ArrayList<M> temp = new ArrayList<>();
      extractClassMembers(c, temp);
      return temp;
    });
  }

  /**
   * The classes on the way from the base class down to this class: subclasses of the base class
   * that this class is, or inherits from.
   */
  @NotNull
  public Collection<C> getExtending(C baseClass) {
    Set<C> result = new LinkedHashSet<>();
    collectExtending(baseClass, result);
    return result;
  }

  private void collectExtending(C baseClass, Set<C> result) {
    for (C subclass : getSubclasses(baseClass)) {
      if ((subclass.equals(myClass) || isInheritor(subclass, myClass)) && result.add(subclass)) {
        collectExtending(subclass, result);
      }
    }
  }

  /**
   * The members of the classes between this class and the base class, this class included.
   */
  @NotNull
  public List<M> getIntermediateMemberInfosList(C baseClass) {
    List<M> result = new ArrayList<>();
    Collection<C> extending = getExtending(baseClass);
    if (!extending.contains(myClass)) result.addAll(getClassMemberInfos(myClass));
    for (C aClass : extending) {
      result.addAll(getClassMemberInfos(aClass));
    }
    return result;
  }

  /**
   * The members of those classes that conflict with a member of another of them.
   */
  @NotNull
  public Set<M> getDuplicatedMemberInfos(C baseClass) {
    List<M> members = getIntermediateMemberInfosList(baseClass);
    Set<M> result = new LinkedHashSet<>();
    for (int i = 0; i < members.size(); i++) {
      for (int j = i + 1; j < members.size(); j++) {
        M first = members.get(i);
        M second = members.get(j);
        if (memberConflict(first.getMember(), second.getMember())) {
          result.add(first);
          result.add(second);
        }
      }
    }
    return result;
  }
}
