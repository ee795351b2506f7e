// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.ui.TextFieldWithHistory;

import java.awt.Component;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes a component's whole text through one interface, so callers need not know its
 * type.
 */
public interface TextComponentAccessor<T extends Component> {
  TextComponentAccessor<JTextField> TEXT_FIELD_WHOLE_TEXT = new TextComponentAccessor<JTextField>() {
    @Override
    public String getText(JTextField textField) {
      return textField.getText();
    }

    @Override
    public void setText(JTextField textField, @NotNull String text) {
      textField.setText(text);
    }
  };

  TextComponentAccessor<TextFieldWithHistory> TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT = new TextComponentAccessor<TextFieldWithHistory>() {
    @Override
    public String getText(TextFieldWithHistory textField) {
      return textField.getText();
    }

    @Override
    public void setText(TextFieldWithHistory textField, @NotNull String text) {
      textField.setText(text);
    }
  };

  String getText(T component);

  void setText(T component, @NotNull String text);
}
