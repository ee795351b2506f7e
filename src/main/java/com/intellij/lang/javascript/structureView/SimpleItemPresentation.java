/*
 * Holds the text, location and icon given to the constructor and returns them unchanged, so any of
 * them can be null.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * A presentation with fixed text, location and icon.
 */
public class SimpleItemPresentation implements ItemPresentation {
  @Nullable private final String myText;
  @Nullable private final String myLocation;
  @Nullable private final Icon myIcon;

  public SimpleItemPresentation(@Nullable String text, @Nullable String location, @Nullable Icon icon) {
    myText = text;
    myLocation = location;
    myIcon = icon;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    return myText;
  }

  @Nullable
  @Override
  public String getLocationString() {
    return myLocation;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    // The flag is ignored and the same icon is returned either way.
    return myIcon;
  }
}
