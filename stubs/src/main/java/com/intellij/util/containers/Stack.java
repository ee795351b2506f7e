// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A stack on an array list; the top is the last element.
 */
public class Stack<T> extends ArrayList<T> {
  public void push(T t) {
    add(t);
  }

  public T peek() {
    if (isEmpty()) throw new EmptyStackException();
    return get(size() - 1);
  }

  public T pop() {
    if (isEmpty()) throw new EmptyStackException();
    return remove(size() - 1);
  }
}
