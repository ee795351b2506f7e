/*
 * Uses-dependency model that turns dependency errors on static members into warnings.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;

import org.jetbrains.annotations.NotNull;

public class JSUsesDependencyMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<JSAttributeListOwner, JSClass, JSMemberInfo> {
  public JSUsesDependencyMemberInfoModel(JSClass aClass,
                                         JSClass superClass,
                                         boolean recursive) {
    super(aClass, superClass, recursive);
  }

  @Override
  protected int doCheck(@NotNull JSMemberInfo memberInfo, int problem) {
    JSAttributeListOwner member = memberInfo.getMember();
    if (problem == ERROR && JSPsiImplUtils.hasModifier(member, JSAttributeList.ModifierType.STATIC)) {
      return WARNING;
    }
    return problem;
  }
}
