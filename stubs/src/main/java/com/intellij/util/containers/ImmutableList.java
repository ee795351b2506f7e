// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;

/**
 * A list that cannot be changed; see {@link ContainerUtil#immutableList}.
 */
public class ImmutableList<E> extends AbstractList<E> {
  private final Object[] myElements;

  ImmutableList(Object @NotNull [] elements) {
    myElements = elements;
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    return (E)myElements[index];
  }

  @Override
  public int size() {
    return myElements.length;
  }
}
