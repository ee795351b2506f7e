// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionPresentationData implements ActionPresentation {
  private final String myText;
  private final String myDescription;
  private final Icon myIcon;

  public ActionPresentationData(@NotNull String text, @Nullable String description, @Nullable Icon icon) {
    myText = text;
    myDescription = description;
    myIcon = icon;
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @Nullable
  @Override
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return myIcon;
  }
}
