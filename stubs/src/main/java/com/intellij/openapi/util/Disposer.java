// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a tree of disposables: disposing a parent disposes its children first, the last registered first.
 */
public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> ourParents = new IdentityHashMap<>();

  private Disposer() {
  }

  @NotNull
  public static Disposable newDisposable() {
    return new Disposable() {
      @Override
      public void dispose() {
      }

      @Override
      public String toString() {
        return "newDisposable";
      }
    };
  }

  /**
   * A parent that was already disposed is accepted here without a check, while the IDE's Disposer
   * throws in that case.
   */
  public static void register(@NotNull Disposable parent, @NotNull Disposable child) {
    if (parent == child) {
      throw new IllegalArgumentException("Cannot register to itself: " + parent);
    }
    synchronized (ourChildren) {
      Disposable oldParent = ourParents.put(child, parent);
      if (oldParent != null) {
        List<Disposable> siblings = ourChildren.get(oldParent);
        if (siblings != null) siblings.remove(child);
      }
      ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }
  }

  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> children;
    synchronized (ourChildren) {
      children = ourChildren.remove(disposable);
      Disposable parent = ourParents.remove(disposable);
      if (parent != null) {
        List<Disposable> siblings = ourChildren.get(parent);
        if (siblings != null) siblings.remove(disposable);
      }
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        Disposable child = children.get(i);
        synchronized (ourChildren) {
          ourParents.remove(child);
        }
        dispose(child);
      }
    }
    disposable.dispose();
  }
}
