// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.ui.ComboBox;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editable combo box whose drop-down lists the text entered before.
 */
public class TextFieldWithHistory extends ComboBox {
  private final DefaultComboBoxModel<String> myModel = new DefaultComboBoxModel<>();
  private int myHistorySize = 5;

  public TextFieldWithHistory() {
    setModel(myModel);
    setEditable(true);
  }

  public void setHistorySize(int historySize) {
    myHistorySize = historySize;
  }

  public void setHistory(@NotNull List<String> history) {
    String text = getText();
    myModel.removeAllElements();
    for (String item : history) {
      myModel.addElement(item);
    }
    setText(text);
  }

  @NotNull
  public List<String> getHistory() {
    List<String> history = new ArrayList<>();
    for (int i = 0; i < myModel.getSize(); i++) {
      history.add(myModel.getElementAt(i));
    }
    return Collections.unmodifiableList(history);
  }

  public void addCurrentTextToHistory() {
    String text = getText();
    if (text.isEmpty() || myModel.getIndexOf(text) >= 0) return;
    myModel.insertElementAt(text, 0);
    if (myHistorySize > 0) {
      while (myModel.getSize() > myHistorySize) {
        myModel.removeElementAt(myModel.getSize() - 1);
      }
    }
    setText(text);
  }

  public void setTextAndAddToHistory(@Nullable String text) {
    setText(text);
    addCurrentTextToHistory();
  }

  @NotNull
  public String getText() {
    Object item = getEditor().getItem();
    return item == null ? "" : item.toString();
  }

  public void setText(@Nullable String text) {
    getEditor().setItem(text == null ? "" : text);
  }

  @NotNull
  public JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  public void addDocumentListener(@NotNull DocumentListener listener) {
    getTextEditor().getDocument().addDocumentListener(listener);
  }

  public void setMinimumAndPreferredWidth(int width) {
    setMinimumSize(new Dimension(width, getMinimumSize().height));
    setPreferredSize(new Dimension(width, getPreferredSize().height));
  }
}
