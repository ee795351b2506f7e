// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.ui.ComponentWithBrowseButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextFieldWithHistoryWithBrowseButton extends ComponentWithBrowseButton<TextFieldWithHistory> {
  public TextFieldWithHistoryWithBrowseButton() {
    super(new TextFieldWithHistory(), null);
  }

  @NotNull
  public String getText() {
    return getChildComponent().getText();
  }

  public void setText(@Nullable String text) {
    getChildComponent().setText(text);
  }

  public void setTextAndAddToHistory(@Nullable String text) {
    getChildComponent().setTextAndAddToHistory(text);
  }
}
