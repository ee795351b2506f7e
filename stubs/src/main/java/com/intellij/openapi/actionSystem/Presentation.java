// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Presentation {
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private Icon myHoveredIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;
  private final Map<String, Object> myClientProperties = new HashMap<>();

  public Presentation() {
  }

  public Presentation(@Nullable String text) {
    myText = text;
  }

  @Nullable
  public String getText() {
    return myText;
  }

  /**
   * Both setters keep the text as given and ignore the mnemonic flag, whereas the IDE's class
   * strips a mnemonic marker such as an ampersand.
   */
  public void setText(@Nullable String text) {
    myText = text;
  }

  public void setText(@Nullable String text, boolean mayContainMnemonic) {
    myText = text;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  public void setDescription(@Nullable String description) {
    myDescription = description;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  public void setHoveredIcon(@Nullable Icon icon) {
    myHoveredIcon = icon;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  public void setEnabledAndVisible(boolean enabled) {
    myEnabled = enabled;
    myVisible = enabled;
  }

  @Nullable
  public Object getClientProperty(@NotNull String key) {
    return myClientProperties.get(key);
  }

  public void putClientProperty(@NotNull String key, @Nullable Object value) {
    myClientProperties.put(key, value);
  }
}
