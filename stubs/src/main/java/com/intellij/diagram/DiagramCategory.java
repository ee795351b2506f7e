// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of node content (fields, methods, ...) that can be shown or hidden.
 */
public class DiagramCategory {
  private final String myName;
  private final Icon myIcon;

  public DiagramCategory(@NotNull String name, @Nullable Icon icon) {
    myName = name;
    myIcon = icon;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof DiagramCategory && myName.equals(((DiagramCategory)o).myName);
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }
}
