package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Knows which interfaces a class refactoring takes along (the interfaces checked among the member
 * infos) and tells whether a method is declared by one of them: such a method is still reachable
 * through the interface after the move.
 */
public interface JSInterfaceContainmentVerifier {
  boolean checkedInterfacesContain(@NotNull JSFunction method);

  @NotNull
  static JSInterfaceContainmentVerifier create(JSMemberInfo @NotNull [] memberInfos) {
    return create(Arrays.asList(memberInfos));
  }

  @NotNull
  static JSInterfaceContainmentVerifier create(@NotNull Collection<? extends JSMemberInfo> memberInfos) {
    // The interfaces are captured now; later check changes in memberInfos do not reach the
    // returned verifier.
    List<JSClass> interfaces = new ArrayList<>();
    for (JSMemberInfo info : memberInfos) {
      JSAttributeListOwner member = info.getMember();
      // Only checked interfaces; checked classes and unchecked interfaces are ignored.
      if (info.isChecked() && member instanceof JSClass && ((JSClass)member).isInterface()) {
        interfaces.add((JSClass)member);
      }
    }
    return method -> {
      String name = method.getName();
      // A method without a name is never reported as contained.
      if (name == null) return false;
      for (JSClass anInterface : interfaces) {
        // One matching interface is enough.
        if (JSInheritanceUtil.findMethodInClass(method, anInterface, true) != null) return true;
      }
      return false;
    };
  }
}
