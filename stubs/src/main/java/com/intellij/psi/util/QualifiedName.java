// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A name made of components, written with dots between them.
 */
public class QualifiedName {
  @NotNull private final List<String> myComponents;

  private QualifiedName(@NotNull List<String> components) {
    myComponents = components;
  }

  @NotNull
  public static QualifiedName fromComponents(@NotNull String... components) {
    return new QualifiedName(new ArrayList<>(Arrays.asList(components)));
  }

  @NotNull
  public static QualifiedName fromDottedString(@NotNull String refName) {
    // Empty pieces are kept here, so "a..b" gives three components and "" gives one empty
    // component, while the IDE's version drops empty pieces.
    return new QualifiedName(new ArrayList<>(Arrays.asList(refName.split("\\.", -1))));
  }

  @NotNull
  public List<String> getComponents() {
    return Collections.unmodifiableList(myComponents);
  }

  @Nullable
  public String getLastComponent() {
    return myComponents.isEmpty() ? null : myComponents.get(myComponents.size() - 1);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof QualifiedName && myComponents.equals(((QualifiedName)o).myComponents);
  }

  @Override
  public int hashCode() {
    return myComponents.hashCode();
  }

  @Override
  public String toString() {
    return String.join(".", myComponents);
  }
}
