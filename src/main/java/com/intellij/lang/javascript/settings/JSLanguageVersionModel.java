/*
 * Combo box model over the visible JavaScript language levels, with the selection held in a field
 * that starts at the DEFAULT level.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

public class JSLanguageVersionModel extends AbstractListModel<JSLanguageLevel> implements ComboBoxModel<JSLanguageLevel> {
  @NotNull
  private JSLanguageLevel myLanguageLevel = JSLanguageLevel.DEFAULT;

  @NotNull
  private final List<JSLanguageLevel> myLevels = JSLanguageLevel.getVisibleLevels();

  JSLanguageVersionModel() { }

  @Override
  public void setSelectedItem(Object anItem) {
    // Ignores a repeat of the current selection and any item not in the visible list, null
    // included, so the selection is always one of those levels or the starting default; the -1
    // indexes tell Swing listeners that the selection changed.
    if (!myLanguageLevel.equals(anItem) && myLevels.indexOf(anItem) != -1) {
      myLanguageLevel = (JSLanguageLevel)anItem;
      fireContentsChanged(this, -1, -1);
    }
  }

  @NotNull
  @Override
  public JSLanguageLevel getSelectedItem() {
    return myLanguageLevel;
  }

  @Override
  public int getSize() {
    return myLevels.size();
  }

  @Override
  public JSLanguageLevel getElementAt(int index) {
    return myLevels.get(index);
  }
}
