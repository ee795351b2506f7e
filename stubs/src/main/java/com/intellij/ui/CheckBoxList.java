// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * A list of check boxes, one per item.
 */
public class CheckBoxList<T> extends JList<JCheckBox> {
  private final DefaultListModel<JCheckBox> myModel = new DefaultListModel<>();

  public CheckBoxList() {
    setModel(myModel);
    // No listener is added, so a click never toggles a box here, unlike the host list, which flips
    // the check on click.
    setCellRenderer(new ListCellRenderer<JCheckBox>() {
      @Override
      public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox checkBox, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        return checkBox;
      }
    });
  }

  public void addItem(T item, @NotNull String text, boolean selected) {
    JCheckBox checkBox = new JCheckBox(text, selected);
    checkBox.putClientProperty("CheckBoxList.item", item);
    myModel.addElement(checkBox);
  }

  public boolean isItemSelected(T item) {
    for (int i = 0; i < myModel.size(); i++) {
      JCheckBox checkBox = myModel.get(i);
      if (Objects.equals(checkBox.getClientProperty("CheckBoxList.item"), item)) return checkBox.isSelected();
    }
    return false;
  }
}
