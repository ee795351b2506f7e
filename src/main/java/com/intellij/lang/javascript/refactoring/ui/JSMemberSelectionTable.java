/*
 * Table of JavaScript class members for member-moving refactoring dialogs, filling in the
 * language-specific columns and icons of the platform's selection table. The abstract column shows
 * and edits a value only where the MemberInfoModel allows it. Functions get an overriding or
 * implementing marker from the member info's tri-state flag. Getters and setters get a property
 * icon combined with their access-type icon.
 */
package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.psi.impl.ElementBase;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.AbstractMemberSelectionTable;
import com.intellij.ui.icons.RowIcon;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBUI;

import java.util.Collection;

import javax.swing.Icon;

public class JSMemberSelectionTable extends AbstractMemberSelectionTable<JSAttributeListOwner, JSMemberInfo> {
  /**
   * A blank icon as wide as the wider of the two override markers, so rows without a marker keep
   * the column aligned; JBUI.scale sizes it for the display scale.
   */
  private static final Icon OUR_EMPTY_OVERRIDE_ICON = JBUI.scale(EmptyIcon.create(Math.max(AllIcons.General.OverridingMethod.getIconWidth(),
                                                                                           AllIcons.General.ImplementingMethod.getIconWidth())));

  public JSMemberSelectionTable(
    Collection<JSMemberInfo> memberInfos,
    MemberInfoModel<JSAttributeListOwner, JSMemberInfo> model, String abstractColId) {
    super(memberInfos, model, abstractColId);

  }

  @Override
  protected Object getAbstractColumnValue(JSMemberInfo memberInfo) {
    // When the model disables abstract for this member, the cell shows false regardless of
    // isToAbstract.
    if (!myMemberInfoModel.isAbstractEnabled(memberInfo)) {
      return false;
    }
    return memberInfo.isToAbstract() ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  protected boolean isAbstractColumnEditable(final int row) {
    JSMemberInfo memberInfo = myMemberInfos.get(row);
    return myMemberInfoModel.isAbstractEnabled(memberInfo);
  }

  @Override
  protected void setVisibilityIcon(JSMemberInfo memberInfo, RowIcon icon) {
    // todo set visibility icon

  }

  @Override
  protected Icon getOverrideIcon(JSMemberInfo memberInfo) {
    // The cast assumes every member handled here is a JSElement.
    final JSElement member = (JSElement)memberInfo.getMember();
    Icon overrideIcon = OUR_EMPTY_OVERRIDE_ICON;
    if (member instanceof JSFunction) {
      // getOverrides is a nullable Boolean: TRUE gives the overriding marker, FALSE the
      // implementing marker, null the blank placeholder. Non-function members also get the
      // placeholder.
      if (Boolean.TRUE.equals(memberInfo.getOverrides())) {
        overrideIcon = AllIcons.General.OverridingMethod;
      }
      else if (Boolean.FALSE.equals(memberInfo.getOverrides())) {
        overrideIcon = AllIcons.General.ImplementingMethod;
      }
    }
    return overrideIcon;
  }

  @Override
  protected Icon getMemberIcon(JSMemberInfo memberInfo, final int flags) {
    // handle get/set methods
    if (memberInfo.getMember() instanceof JSFunction) {
      final JSFunction method = (JSFunction)memberInfo.getMember();
      // An accessor is shown like a property, with its access-type icon added in the same row
      // icon; without an attribute list it falls through to the default icon.
      if (method.getKind() == JSFunction.FunctionKind.GETTER || method.getKind() == JSFunction.FunctionKind.SETTER) {
        Icon fieldIcon = JSFormatUtil.getPropertyIcon(method);
        final JSAttributeList attributesOwner = method.getAttributeList();
        if (attributesOwner != null) {
          return ElementBase.buildRowIcon(fieldIcon, attributesOwner.getAccessType().getIcon());
        }
      }
    }

    // Plain functions, other members, and accessors lacking an attribute list use the base table's
    // icon.
    return super.getMemberIcon(memberInfo, flags);
  }
}
