// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.awt.GridLayout;

/**
 * Chooses what happens to the doc comments of moved members: kept as they are, copied, or moved.
 */
public class DocCommentPanel extends JPanel {
  public static final int ASIS = 0;
  public static final int COPY = 1;
  public static final int MOVE = 2;

  private final JRadioButton myRbAsIs = new JRadioButton("As is");
  private final JRadioButton myRbCopy = new JRadioButton("Copy");
  private final JRadioButton myRbMove = new JRadioButton("Move", true);

  public DocCommentPanel(String title) {
    super(new GridLayout(3, 1));
    setBorder(BorderFactory.createTitledBorder(title));
    ButtonGroup group = new ButtonGroup();
    for (JRadioButton button : new JRadioButton[]{myRbAsIs, myRbCopy, myRbMove}) {
      group.add(button);
      add(button);
    }
  }

  public int getPolicy() {
    if (myRbCopy.isSelected()) return COPY;
    if (myRbMove.isSelected()) return MOVE;
    return ASIS;
  }
}
