// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.ui.components.fields.ExpandableTextField;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RawCommandLineEditor extends JPanel implements TextAccessor {
  private final ExpandableTextField myEditor = new ExpandableTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(myEditor, BorderLayout.CENTER);
  }

  @NotNull
  public JTextField getTextField() {
    return myEditor;
  }

  @NotNull
  public ExpandableTextField getEditorField() {
    return myEditor;
  }

  @NotNull
  @Override
  public String getText() {
    return myEditor.getText();
  }

  @Override
  public void setText(@Nullable String text) {
    myEditor.setText(text);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myEditor.setEnabled(enabled);
  }
}
