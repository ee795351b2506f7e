// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.messages;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.PairFunction;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message with a check box; it is never shown, so the exit code stays "cancelled".
 */
public class TwoStepConfirmationDialog extends DialogWrapper {
  /**
   * Builds a message label with a checkbox below it as the dialog's center panel.
   */
  protected final String myMessage;
  private final String myCheckboxText;
  private final boolean myChecked;
  private final Icon myIcon;

  /**
   * Options, option indexes and exitFunc are ignored here, so unlike the IDE the checkbox never
   * changes the exit code.
   */
  public TwoStepConfirmationDialog(String message,
                                   @Nullable String title,
                                   String @NotNull [] options,
                                   @Nullable String checkboxText,
                                   boolean checked,
                                   int defaultOptionIndex,
                                   int focusedOptionIndex,
                                   @Nullable Icon icon,
                                   @Nullable PairFunction<Integer, JCheckBox, Integer> exitFunc) {
    super(false);
    myMessage = message;
    myCheckboxText = checkboxText;
    myChecked = checked;
    myIcon = icon;
    setTitle(title);
  }

  @NotNull
  protected JPanel createMessagePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(myMessage), BorderLayout.NORTH);
    return panel;
  }

  /**
   * The panel with the dialog's icon at the top left.
   */
  @NotNull
  protected JPanel createIconPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    if (myIcon != null) {
      panel.add(new JLabel(myIcon), BorderLayout.NORTH);
    }
    return panel;
  }

  @NotNull
  protected JComponent createCheckComponent() {
    return new JCheckBox(myCheckboxText, myChecked);
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel messagePanel = createMessagePanel();
    messagePanel.add(createCheckComponent(), BorderLayout.SOUTH);
    return messagePanel;
  }
}
