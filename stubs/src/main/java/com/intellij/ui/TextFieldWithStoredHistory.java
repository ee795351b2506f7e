// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A text field with history that keeps its history in the application properties under the given name.
 */
public class TextFieldWithStoredHistory extends TextFieldWithHistory {
  private final String myPropertyName;

  public TextFieldWithStoredHistory(@NotNull String propertyName) {
    myPropertyName = propertyName;
    reset();
  }

  @Override
  public void addCurrentTextToHistory() {
    super.addCurrentTextToHistory();
    PropertiesComponent.getInstance().setValue(myPropertyName, StringUtil.join(getHistory(), "\n"));
  }

  public void reset() {
    String value = PropertiesComponent.getInstance().getValue(myPropertyName);
    List<String> history = new ArrayList<>();
    if (value != null) {
      for (String item : value.split("\n")) {
        if (!item.isEmpty()) history.add(item);
      }
    }
    setHistory(history);
  }
}
