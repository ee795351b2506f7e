// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

public class ThreeStateCheckBox extends JCheckBox {
  public enum State {
    SELECTED, NOT_SELECTED, DONT_CARE
  }

  private State myState = State.NOT_SELECTED;

  public ThreeStateCheckBox() {
    this(null);
  }

  public ThreeStateCheckBox(String text) {
    super(text);
    // Clicks here never reach DONT_CARE; the IDE's box cycles through it.
    addActionListener(e -> setState(myState == State.SELECTED ? State.NOT_SELECTED : State.SELECTED));
  }

  @NotNull
  public State getState() {
    return myState;
  }

  public void setState(@NotNull State state) {
    myState = state;
    super.setSelected(state == State.SELECTED);
  }

  @Override
  public void setSelected(boolean selected) {
    setState(selected ? State.SELECTED : State.NOT_SELECTED);
  }
}
