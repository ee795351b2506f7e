// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class DoubleClickListener {
  private final MouseAdapter myListener = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
        if (onDoubleClick(e)) {
          e.consume();
        }
      }
    }
  };

  protected abstract boolean onDoubleClick(MouseEvent event);

  public void installOn(@NotNull JComponent c) {
    c.addMouseListener(myListener);
  }
}
