// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * A text field showing environment variables as {@code NAME=value;NAME2=value2}.
 */
public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private EnvironmentVariablesData myData = EnvironmentVariablesData.DEFAULT;

  public EnvironmentVariablesTextFieldWithBrowseButton() {
  }

  @NotNull
  public EnvironmentVariablesData getData() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String pair : getText().split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
      }
    }
    myData = EnvironmentVariablesData.create(envs, myData.isPassParentEnvs());
    return myData;
  }

  public void setData(@NotNull EnvironmentVariablesData data) {
    myData = data;
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> entry : data.getEnvs().entrySet()) {
      if (text.length() > 0) text.append(';');
      text.append(entry.getKey()).append('=').append(entry.getValue());
    }
    setText(text.toString());
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return getData().getEnvs();
  }

  public boolean isPassParentEnvs() {
    return myData.isPassParentEnvs();
  }
}
