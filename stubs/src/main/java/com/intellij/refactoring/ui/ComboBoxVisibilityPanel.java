// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import java.awt.BorderLayout;

/**
 * Chooses a visibility from a combo box that shows the names of the options.
 */
public class ComboBoxVisibilityPanel<V> extends VisibilityPanelBase<V> {
  private final V[] myOptions;
  private final JComboBox<String> myComboBox;

  public ComboBoxVisibilityPanel(V[] options, String[] presentableNames) {
    super();
    setLayout(new BorderLayout());
    myOptions = options;
    myComboBox = new JComboBox<>(presentableNames);
    myComboBox.addActionListener(e -> stateChanged(new ChangeEvent(this)));
    add(myComboBox, BorderLayout.CENTER);
  }

  @Override
  public V getVisibility() {
    int index = myComboBox.getSelectedIndex();
    return index < 0 ? null : myOptions[index];
  }

  @Override
  public void setVisibility(V visibility) {
    for (int i = 0; i < myOptions.length; i++) {
      if (myOptions[i] == null ? visibility == null : myOptions[i].equals(visibility)) {
        myComboBox.setSelectedIndex(i);
        return;
      }
    }
  }
}
