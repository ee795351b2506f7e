/*
 * Used-by dependency model for JavaScript classes whose tooltip asks the dependency graph which
 * elements use the hovered member.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.refactoring.classMembers.MemberInfoTooltipManager;
import com.intellij.refactoring.classMembers.UsedByDependencyMemberInfoModel;
import com.intellij.refactoring.classMembers.UsedByMemberDependencyGraph;

public class JSUsedByDependencyMemberInfoModel extends UsedByDependencyMemberInfoModel<JSAttributeListOwner, JSClass, JSMemberInfo> {
  public JSUsedByDependencyMemberInfoModel(JSClass aClass) {
    super(aClass);
    setTooltipProvider(new MemberInfoTooltipManager.TooltipProvider<JSAttributeListOwner, JSMemberInfo>() {
      @Override
      public String getTooltip(JSMemberInfo memberInfo) {
        // Both casts are preconditions: the graph must be a UsedByMemberDependencyGraph and the
        // member a NavigatablePsiElement, or a ClassCastException is thrown.
        return ((UsedByMemberDependencyGraph)myMemberDependencyGraph).getElementTooltip((NavigatablePsiElement)memberInfo.getMember());
      }
    });
  }
}
