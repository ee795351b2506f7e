// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

/**
 * A label whose link part, when clicked, notifies the hyperlink listeners.
 */
public class HyperlinkLabel extends JLabel {
  private final List<HyperlinkListener> myListeners = new ArrayList<>();

  public HyperlinkLabel() {
    this("");
  }

  public HyperlinkLabel(@NotNull String text) {
    super(text);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Any click fires here; the IDE reacts only on the link part.
        HyperlinkEvent event = new HyperlinkEvent(HyperlinkLabel.this, HyperlinkEvent.EventType.ACTIVATED, null);
        for (HyperlinkListener listener : new ArrayList<>(myListeners)) {
          listener.hyperlinkUpdate(event);
        }
      }
    });
  }

  public void setHyperlinkText(@NotNull String beforeLinkText, @NotNull String linkText, @NotNull String afterLinkText) {
    setText(beforeLinkText + linkText + afterLinkText);
  }

  public void addHyperlinkListener(@NotNull HyperlinkListener listener) {
    myListeners.add(listener);
  }
}
