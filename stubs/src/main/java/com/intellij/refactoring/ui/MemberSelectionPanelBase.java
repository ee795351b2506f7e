// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;

/**
 * A titled panel around a member selection table.
 */
public class MemberSelectionPanelBase<T extends PsiElement, M extends MemberInfoBase<T>, Table extends AbstractMemberSelectionTable<T, M>> extends JPanel {
  private final Table myTable;

  public MemberSelectionPanelBase(String title, @NotNull Table table) {
    super(new BorderLayout());
    myTable = table;
    setBorder(BorderFactory.createTitledBorder(title));
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  @NotNull
  public Table getTable() {
    return myTable;
  }
}
