/*
 * Gives the member-selection UI a dependency graph whose only edges run from the class's methods
 * to the checked interfaces that declare them, and flags those edges as warnings. memberChanged
 * keeps a set of the currently checked interfaces in step with the user's ticks. getDependent and
 * getDependenciesOf recompute their answers from that set on every call, so they always reflect
 * the latest changes.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.refactoring.classMembers.DependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.MemberDependencyGraph;
import com.intellij.refactoring.classMembers.MemberInfoModel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Warns about a method that is left behind while an interface it implements is taken along: the
 * class would declare the interface's method somewhere it no longer implements it.
 */
public class JSInterfaceDependencyMemberInfoModel extends DependencyMemberInfoModel<JSAttributeListOwner, JSMemberInfo> {
  public JSInterfaceDependencyMemberInfoModel(@NotNull JSClass aClass) {
    // MemberInfoModel.WARNING sets the level at which these dependencies are reported.
    super(new InterfaceMemberDependencyGraph(aClass), MemberInfoModel.WARNING);
  }

  /**
   * The methods of the class depend on the checked interfaces whose methods they implement.
   */
  private static class InterfaceMemberDependencyGraph implements MemberDependencyGraph<JSAttributeListOwner, JSMemberInfo> {
    private final JSClass myClass;
    /**
     * Insertion order is kept, so getDependenciesOf lists interfaces in the order they were
     * checked; ticking an interface twice adds it once.
     */
    private final Set<JSClass> myCheckedInterfaces = new LinkedHashSet<>();

    InterfaceMemberDependencyGraph(@NotNull JSClass aClass) {
      myClass = aClass;
    }

    @Override
    public void memberChanged(@NotNull JSMemberInfo memberInfo) {
      JSAttributeListOwner member = memberInfo.getMember();
      // Fields, methods and non-interface classes never change the set.
      if (!(member instanceof JSClass) || !((JSClass)member).isInterface()) return;
      if (memberInfo.isChecked()) {
        myCheckedInterfaces.add((JSClass)member);
      }
      else {
        // Unticking an interface that was never added leaves the set unchanged.
        myCheckedInterfaces.remove(member);
      }
    }

    @NotNull
    @Override
    public Set<? extends JSAttributeListOwner> getDependent() {
      Set<JSAttributeListOwner> result = new HashSet<>();
      for (JSFunction method : myClass.getFunctions()) {
        if (!getDependenciesOf(method).isEmpty()) result.add(method);
      }
      return result;
    }

    @NotNull
    @Override
    public Set<? extends JSAttributeListOwner> getDependenciesOf(@NotNull JSAttributeListOwner member) {
      Set<JSAttributeListOwner> result = new LinkedHashSet<>();
      // Non-functions have no dependencies, so they get an empty set.
      if (!(member instanceof JSFunction)) return result;
      for (JSClass anInterface : myCheckedInterfaces) {
        // Each checked interface that declares the method is added, so a method can depend on
        // several interfaces.
        if (JSInheritanceUtil.findMethodInClass((JSFunction)member, anInterface, true) != null) result.add(anInterface);
      }
      return result;
    }
  }
}
