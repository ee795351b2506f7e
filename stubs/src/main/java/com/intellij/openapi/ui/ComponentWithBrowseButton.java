// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component with a "..." button at its right. Browsing for a file needs a file chooser, which is never
 * shown here: the button of a browse-folder listener does nothing.
 */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myBrowseButton = new JButton("...");

  public ComponentWithBrowseButton(@NotNull Comp component, @Nullable ActionListener browseActionListener) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myBrowseButton, BorderLayout.EAST);
    if (browseActionListener != null) {
      myBrowseButton.addActionListener(browseActionListener);
    }
  }

  @NotNull
  public final Comp getChildComponent() {
    return myComponent;
  }

  @NotNull
  public JButton getButton() {
    return myBrowseButton;
  }

  public void addActionListener(@NotNull ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }

  public void addBrowseFolderListener(@Nullable String title,
                                      @Nullable String description,
                                      @Nullable Project project,
                                      @NotNull FileChooserDescriptor fileChooserDescriptor,
                                      @NotNull TextComponentAccessor<? super Comp> accessor) {
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myComponent.setEnabled(enabled);
    myBrowseButton.setEnabled(enabled);
  }
}
