package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.refactoring.ui.MemberSelectionPanelBase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A titled table of class members to choose from, with an "abstract" column when a title for it
 * is given.
 */
public class JSMemberSelectionPanel extends MemberSelectionPanelBase<JSAttributeListOwner, JSMemberInfo, JSMemberSelectionTable> {
  public JSMemberSelectionPanel(String title, List<JSMemberInfo> memberInfo, @Nullable String abstractColumnHeader) {
    // A null header leaves the table without the abstract column.
    super(title, new JSMemberSelectionTable(memberInfo, null, abstractColumnHeader));
  }
}
