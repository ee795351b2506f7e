// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel for choosing a visibility; its listeners are told when the choice changes.
 */
public abstract class VisibilityPanelBase<V> extends JPanel {
  private final List<ChangeListener> myListeners = new ArrayList<>();

  public abstract V getVisibility();

  public abstract void setVisibility(V visibility);

  public void addListener(ChangeListener listener) {
    myListeners.add(listener);
  }

  protected void stateChanged(ChangeEvent e) {
    for (ChangeListener listener : new ArrayList<>(myListeners)) {
      listener.stateChanged(e);
    }
  }
}
