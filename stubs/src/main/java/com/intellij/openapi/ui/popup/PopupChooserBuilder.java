// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a list popup that is never shown: no item is ever chosen.
 */
public class PopupChooserBuilder<T> {
  private final JComponent myChooserComponent;
  private final JScrollPane myScrollPane;
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private String myTitle;
  private Runnable myItemChosenRunnable;
  private boolean myRequestFocus;

  public PopupChooserBuilder(@NotNull JList<T> list) {
    myChooserComponent = list;
    myScrollPane = new JScrollPane(list);
  }

  @NotNull
  public PopupChooserBuilder<T> setTitle(@NotNull String title) {
    myTitle = title;
    return this;
  }

  @NotNull
  public PopupChooserBuilder<T> setItemChoosenCallback(@NotNull Runnable runnable) {
    myItemChosenRunnable = runnable;
    return this;
  }

  @NotNull
  public PopupChooserBuilder<T> setMovable(boolean movable) {
    // The flag is ignored; the IDE's builder applies it to the popup.
    return this;
  }

  @NotNull
  public PopupChooserBuilder<T> setResizable(boolean resizable) {
    return this;
  }

  @NotNull
  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  @NotNull
  public PopupChooserBuilder<T> addListener(@NotNull JBPopupListener listener) {
    myListeners.add(listener);
    return this;
  }

  @NotNull
  public JScrollPane getScrollPane() {
    return myScrollPane;
  }

  @NotNull
  public JBPopup createPopup() {
    // The stored item-chosen callback is not attached here; the IDE's builder runs it when an item
    // is picked.
    JBPopup popup = JBPopupFactory.getInstance().createComponentPopupBuilder(myScrollPane, myChooserComponent)
      .setTitle(myTitle)
      .setRequestFocus(myRequestFocus)
      .createPopup();
    for (JBPopupListener listener : myListeners) {
      popup.addListener(listener);
    }
    return popup;
  }
}
