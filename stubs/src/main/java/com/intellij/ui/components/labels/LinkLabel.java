// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components.labels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * A label that calls its listener when clicked.
 */
public class LinkLabel<T> extends JLabel {
  private LinkListener<T> myListener;
  private T myLinkData;

  public LinkLabel(String text, @Nullable Icon icon) {
    this(text, icon, null, null);
  }

  public LinkLabel(String text, @Nullable Icon icon, @Nullable LinkListener<T> listener) {
    this(text, icon, listener, null);
  }

  public LinkLabel(String text, @Nullable Icon icon, @Nullable LinkListener<T> listener, @Nullable T linkData) {
    super(text, icon, LEFT);
    myListener = listener;
    myLinkData = linkData;
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled() && myListener != null) {
          myListener.linkSelected(LinkLabel.this, myLinkData);
        }
      }
    });
  }
}
