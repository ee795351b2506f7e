/*
 * Shows module members in a selection table with the class-oriented parts turned off: the abstract
 * column always reads false and can never be edited, no visibility icon is added, and no override
 * icon is returned. The member info model may be null and is passed straight to the base table
 * together with a null third argument.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.AbstractMemberSelectionTable;
import com.intellij.ui.icons.RowIcon;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class ES6ModuleMemberSelectionTable extends AbstractMemberSelectionTable<JSQualifiedNamedElement, ES6ModuleMemberInfo> {
  public ES6ModuleMemberSelectionTable(Collection<ES6ModuleMemberInfo> memberInfos,
                                       @Nullable MemberInfoModel<JSQualifiedNamedElement, ES6ModuleMemberInfo> memberInfoModel) {
    super(memberInfos, memberInfoModel, null);
  }

  @Override
  @Nullable
  protected Object getAbstractColumnValue(ES6ModuleMemberInfo memberInfo) {
    return Boolean.FALSE;}

  protected boolean isAbstractColumnEditable(int rowIndex) {
    return false;
  }

  @Override
  protected void setVisibilityIcon(ES6ModuleMemberInfo memberInfo, RowIcon icon){}

  @Override
  protected Icon getOverrideIcon(ES6ModuleMemberInfo memberInfo){
    return null;
  }
}
