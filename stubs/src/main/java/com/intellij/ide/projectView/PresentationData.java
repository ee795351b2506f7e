// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;
import com.intellij.ui.SimpleTextAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a tree node shows: text fragments with their attributes, and an icon.
 */
public class PresentationData implements ItemPresentation {
  private final List<String> myTexts = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private Icon myIcon;

  public void addText(@NotNull String text, @NotNull SimpleTextAttributes attributes) {
    myTexts.add(text);
    myAttributes.add(attributes);
  }

  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    return myTexts.isEmpty() ? null : String.join("", myTexts);
  }

  /**
   * Always null: this stub keeps no location text, unlike the IDE, where it can be set.
   */
  @Nullable
  @Override
  public String getLocationString() {
    return null;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    return myIcon;
  }

  public void clear() {
    myTexts.clear();
    myAttributes.clear();
    myIcon = null;
  }
}
