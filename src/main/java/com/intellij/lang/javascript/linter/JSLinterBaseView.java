/*
 * Base Swing view for a linter's settings: an "Enable" check box on top, an optional component
 * beside it, and a subclass-supplied center component below. Toggling the check box, by the user
 * or through setExtendedState, enables or disables both components and calls
 * handleEnableStatusChanged. Components are created lazily and only once. setExtendedState may run
 * off the UI thread; it parks the state and applies it on the UI thread, and getExtendedState
 * returns the parked state until then, so a read right after a write sees the new values.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.util.Ref;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterBaseView<T extends JSLinterState> implements JSLinterView<T> {
  private final boolean myFullModeDialog;
  private final JCheckBox myEnableCheckBox;
  /**
   * Volatile because it is written by the caller's thread and cleared on the UI thread.
   */
  private volatile ExtendedLinterState<T> myDeferredState;
  /**
   * A Ref rather than the bare component, so a null from createTopRightComponent is cached and the
   * factory is not called again.
   */
  private Ref<Component> myTopRightComponentRef;
  private Component myCenterComponent;
  private JComponent myComponent;

  protected JSLinterBaseView() {
    this(false);
  }

  protected JSLinterBaseView(boolean fullModeDialog) {
    myFullModeDialog = fullModeDialog;
    myEnableCheckBox = new JBCheckBox("Enable");
    myEnableCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // User clicks and setExtendedState go through the same enable handling.
        onEnableChanged(myEnableCheckBox.isSelected());
      }
    });
  }

  public boolean isFullModeDialog() {
    return myFullModeDialog;
  }

  /**
   * Right top component, placed next to the "Enable" check box.
   */
  @Nullable
  protected Component createTopRightComponent() {
    return null;
  }

  @NotNull
  protected abstract Component createCenterComponent();

  protected void handleEnableStatusChanged(boolean enabled) {
  }

  @NotNull
  protected abstract T getState();

  // called from the UI thread
  protected abstract void setState(@NotNull T state);

  @Override
  @NotNull
  public final JComponent getComponent() {
    // Built on first call and reused afterwards, so subclasses' factory methods run once.
    if (myComponent == null) {
      Component topRightComponent = getTopRightComponent();
      JPanel topPanel = createTopPanel(myEnableCheckBox, topRightComponent);
      Component centerPanel = getCenterComponent();
      myComponent = createRootComponent(topPanel, centerPanel);
    }
    return myComponent;
  }

  private static JComponent createRootComponent(@NotNull Component top, @NotNull Component center) {
    JPanel root = new JPanel(new GridBagLayout());
    // The top row takes no extra height; the center row absorbs all remaining space.
    root.add(top, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0, 0));
    root.add(center, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, JBUI.emptyInsets(), 0, 0));
    return root;
  }

  @Override
  public final void setExtendedState(@NotNull ExtendedLinterState<T> extendedState) {
    myDeferredState = extendedState;
    UIUtil.invokeLaterIfNeeded(
      () -> {
        boolean enabled = extendedState.isEnabled();
        myEnableCheckBox.setSelected(enabled);
        // setSelected fires no ActionEvent, so the enable handling is called explicitly.
        onEnableChanged(enabled);
        setState(extendedState.getState());
        // Cleared only after setState, so getExtendedState keeps answering from the parked state
        // until the widgets hold it.
        myDeferredState = null;
      }
    );
  }

  @Override
  @NotNull
  public final ExtendedLinterState<T> getExtendedState() {
    if (myDeferredState != null) {
      return myDeferredState;
    }
    final T state = getState();
    return ExtendedLinterState.create(myEnableCheckBox.isSelected(), state);
  }

  @Nullable
  private Component getTopRightComponent() {
    if (myTopRightComponentRef == null) {
      Component topRightComponent = createTopRightComponent();
      myTopRightComponentRef = Ref.create(topRightComponent);
    }
    return myTopRightComponentRef.get();
  }

  @NotNull
  private Component getCenterComponent() {
    if (myCenterComponent == null) {
      myCenterComponent = createCenterComponent();
    }
    return myCenterComponent;
  }

  @NotNull
  private static JPanel createTopPanel(@NotNull final JCheckBox enableCheckBox, @Nullable Component topRightComponent) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(enableCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, JBUI.emptyInsets(), 0, 0));
    if (topRightComponent != null) {
      // The right component keeps its preferred size with a 20-pixel left gap, while the check box
      // takes the spare width.
      panel.add(topRightComponent, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0, JBUI.insetsLeft(20), 0, 0));
    }
    return panel;
  }

  /**
   * May create the top-right and center components early if called before getComponent.
   */
  private void onEnableChanged(boolean selected) {
    Component topRightComponent = getTopRightComponent();
    if (topRightComponent != null) {
      UIUtil.setEnabled(topRightComponent, selected, true);
    }
    Component centerComponent = getCenterComponent();
    UIUtil.setEnabled(centerComponent, selected, true);
    handleEnableStatusChanged(selected);
  }
}
