// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/**
 * How much of the diagram's content is shown.
 */
public class VisibilityLevel {
  private final String myName;

  public VisibilityLevel(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof VisibilityLevel && myName.equals(((VisibilityLevel)o).myName);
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
