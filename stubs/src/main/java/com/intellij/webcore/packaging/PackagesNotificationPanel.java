// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import org.jetbrains.annotations.NotNull;

/**
 * The area under a package list where errors and messages are shown.
 */
public class PackagesNotificationPanel {
  private final JEditorPane myEditorPane = new JEditorPane("text/html", "");

  @NotNull
  public JComponent getComponent() {
    return myEditorPane;
  }

  public void showSuccess(@NotNull String text) {
    myEditorPane.setText(text);
  }

  public void showError(@NotNull String text) {
    myEditorPane.setText(text);
  }

  public void hide() {
    // Only clears; the real panel hides.
    myEditorPane.setText("");
  }
}
