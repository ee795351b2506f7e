/*
 * Keeps refactoring member entries per class and supplies the JavaScript-specific rules that the
 * generic storage calls. Those rules are the inheritance test, member extraction through the
 * stored filter, a name-based conflict rule, and a recursive map from each parent class or
 * interface to the classes that list it directly.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.classMembers.AbstractMemberInfoStorage;
import com.intellij.refactoring.classMembers.MemberInfoBase;

import java.util.ArrayList;

public class JSMemberInfoStorage extends AbstractMemberInfoStorage<JSAttributeListOwner, JSClass, JSMemberInfo> {

  public JSMemberInfoStorage(JSClass aClass, MemberInfoBase.Filter<JSAttributeListOwner> memberInfoFilter) {
    super(aClass, memberInfoFilter);
  }

  @Override
  protected boolean isInheritor(JSClass baseClass, JSClass aClass) {
    // The arguments are passed in swapped order: the candidate subclass first, then the base
    // class.
    return JSInheritanceUtil.isParentClass(aClass, baseClass);
  }

  @Override
  protected void extractClassMembers(JSClass aClass, ArrayList<JSMemberInfo> temp) {
    JSMemberInfo.extractClassMembers(aClass, temp, myFilter);
  }

  @Override
  protected boolean memberConflict(JSAttributeListOwner member1, JSAttributeListOwner member) {
    // two functions never conflict by name alone
    if (member instanceof JSFunction && member1 instanceof JSFunction) return false;

    return StringUtil.equals(member.getName(), member1.getName());
  }

  @Override
  protected void buildSubClassesMap(JSClass aClass) {
    final JSReferenceList extendsList = aClass.getExtendsList();
    if(extendsList != null) {
      buildSubClassesMapForList(extendsList.getReferencedClasses(), aClass);
    }
    final JSReferenceList implementsList = aClass.getImplementsList();
    if(implementsList != null) {
      buildSubClassesMapForList(implementsList.getReferencedClasses(), aClass);
    }
  }

  private void buildSubClassesMapForList(final JSClass[] classesList, final JSClass aClass) {
    for (JSClass superClass : classesList) {
      getSubclasses(superClass).add(aClass);
      buildSubClassesMap(superClass);
    }
  }
}
