// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleColoredText implements ColoredTextContainer {
  private final ArrayList<String> myTexts = new ArrayList<>();
  private final ArrayList<SimpleTextAttributes> myAttributes = new ArrayList<>();
  private Icon myIcon;
  private String myToolTipText;

  public SimpleColoredText() {
  }

  public SimpleColoredText(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    append(fragment, attributes);
  }

  @Override
  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    myTexts.add(fragment);
    myAttributes.add(attributes);
  }

  @Override
  public void setIcon(@Nullable Icon icon) {
    myIcon = icon;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public void setToolTipText(@Nullable String text) {
    myToolTipText = text;
  }

  public void appendToComponent(@NotNull ColoredTextContainer component) {
    for (int i = 0; i < myTexts.size(); i++) {
      component.append(myTexts.get(i), myAttributes.get(i));
    }
  }

  @NotNull
  public ArrayList<String> getTexts() {
    return myTexts;
  }

  @NotNull
  public ArrayList<SimpleTextAttributes> getAttributes() {
    return myAttributes;
  }

  @Override
  public String toString() {
    return String.join("", myTexts);
  }
}
