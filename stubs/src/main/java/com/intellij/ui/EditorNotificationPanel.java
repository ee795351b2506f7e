// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel at the top of an editor: a message, an icon and links that run actions.
 */
public class EditorNotificationPanel extends JPanel {
  protected final JLabel myLabel = new JLabel();
  private final JPanel myLinksPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

  public EditorNotificationPanel() {
    this(null);
  }

  public EditorNotificationPanel(@Nullable Color backgroundColor) {
    super(new BorderLayout());
    if (backgroundColor != null) {
      setBackground(backgroundColor);
    }
    add(myLabel, BorderLayout.CENTER);
    add(myLinksPanel, BorderLayout.EAST);
  }

  public void setText(@NotNull String text) {
    myLabel.setText(text);
  }

  @NotNull
  public EditorNotificationPanel icon(@NotNull Icon icon) {
    myLabel.setIcon(icon);
    return this;
  }

  @NotNull
  public JLabel createActionLabel(@NotNull String text, @NotNull Runnable action) {
    JLabel label = new JLabel(text);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        action.run();
      }
    });
    myLinksPanel.add(label);
    return label;
  }
}
