// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoChangeListener;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.ui.icons.RowIcon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table of members with a check box for each, and an "abstract" column when it has a header.
 */
public abstract class AbstractMemberSelectionTable<T extends PsiElement, M extends MemberInfoBase<T>> extends JTable {
  protected List<M> myMemberInfos;
  protected final String myAbstractColumnHeader;
  protected MemberInfoModel<T, M> myMemberInfoModel;
  private final List<MemberInfoChangeListener<T, M>> myListeners = new ArrayList<>();

  public AbstractMemberSelectionTable(Collection<M> memberInfos, @Nullable MemberInfoModel<T, M> memberInfoModel, @Nullable String abstractColumnHeader) {
    myMemberInfos = new ArrayList<>(memberInfos);
    myMemberInfoModel = memberInfoModel;
    myAbstractColumnHeader = abstractColumnHeader;
    setModel(new MemberTableModel());
  }

  @Nullable
  protected abstract Object getAbstractColumnValue(M memberInfo);

  protected abstract boolean isAbstractColumnEditable(int rowIndex);

  protected abstract void setVisibilityIcon(M memberInfo, RowIcon icon);

  /**
   * This stub's table model never asks for the member, visibility or override icons. The IDE's
   * table uses them to draw the icon beside each member row.
   */
  protected abstract Icon getOverrideIcon(M memberInfo);

  protected Icon getMemberIcon(M memberInfo, int flags) {
    return memberInfo.getMember().getIcon(flags);
  }

  public void setMemberInfos(@NotNull Collection<M> memberInfos) {
    myMemberInfos = new ArrayList<>(memberInfos);
    fireExternalDataChange();
  }

  public void setMemberInfoModel(@Nullable MemberInfoModel<T, M> memberInfoModel) {
    myMemberInfoModel = memberInfoModel;
  }

  /**
   * Shows the member infos again after they were changed from outside the table.
   */
  public void fireExternalDataChange() {
    ((AbstractTableModel)getModel()).fireTableDataChanged();
  }

  public void addMemberInfoChangeListener(@NotNull MemberInfoChangeListener<T, M> listener) {
    myListeners.add(listener);
  }

  public void setShowColumns(boolean value) {
    if (getTableHeader() != null) getTableHeader().setVisible(value);
  }

  @NotNull
  public Collection<M> getSelectedMemberInfos() {
    List<M> result = new ArrayList<>();
    for (M info : myMemberInfos) {
      if (info.isChecked() && (myMemberInfoModel == null || myMemberInfoModel.isMemberEnabled(info))) result.add(info);
    }
    return result;
  }

  private void fireMemberInfoChange(@NotNull Collection<M> changedMembers) {
    MemberInfoChange<T, M> event = new MemberInfoChange<>(changedMembers);
    for (MemberInfoChangeListener<T, M> listener : new ArrayList<>(myListeners)) {
      listener.memberInfoChanged(event);
    }
  }

  private class MemberTableModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return myMemberInfos.size();
    }

    @Override
    public int getColumnCount() {
      return myAbstractColumnHeader == null ? 2 : 3;
    }

    @Override
    public String getColumnName(int column) {
      return column == 0 ? "" : column == 1 ? "Member" : myAbstractColumnHeader;
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return column == 1 ? String.class : Boolean.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      M info = myMemberInfos.get(rowIndex);
      if (columnIndex == 0) return info.isChecked();
      if (columnIndex == 1) return info.getDisplayName();
      return getAbstractColumnValue(info);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if (columnIndex == 0) return myMemberInfoModel == null || myMemberInfoModel.isMemberEnabled(myMemberInfos.get(rowIndex));
      return columnIndex == 2 && isAbstractColumnEditable(rowIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      M info = myMemberInfos.get(rowIndex);
      if (columnIndex == 0) info.setChecked(Boolean.TRUE.equals(value));
      else if (columnIndex == 2) info.setToAbstract(Boolean.TRUE.equals(value));
      List<M> changed = new ArrayList<>();
      changed.add(info);
      fireMemberInfoChange(changed);
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }
}
