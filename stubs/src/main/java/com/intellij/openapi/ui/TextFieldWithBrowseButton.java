// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a JTextField beside a browse button; getText and setText go straight to that field.
 */
public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field) {
    this(field, null);
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field, @Nullable ActionListener browseActionListener) {
    super(field, browseActionListener);
  }

  @NotNull
  public JTextField getTextField() {
    return getChildComponent();
  }

  @NotNull
  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  public void addBrowseFolderListener(@Nullable String title,
                                      @Nullable String description,
                                      @Nullable Project project,
                                      @NotNull FileChooserDescriptor fileChooserDescriptor) {
    addBrowseFolderListener(title, description, project, fileChooserDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  public void addBrowseFolderListener(@NotNull TextBrowseFolderListener listener) {
    addActionListener(listener);
  }
}
