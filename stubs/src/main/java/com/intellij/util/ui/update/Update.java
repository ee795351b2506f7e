// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui.update;

import org.jetbrains.annotations.NotNull;

public abstract class Update implements Runnable {
  public static final int LOW_PRIORITY = 999;
  public static final int HIGH_PRIORITY = 10;

  /**
   * Unlike the IDE's Update, this stub defines no equals or hashCode on the identity.
   */
  private final Object myEqualityObject;
  private final int myPriority;

  public Update(@NotNull Object identity) {
    this(identity, LOW_PRIORITY);
  }

  public Update(@NotNull Object identity, int priority) {
    myEqualityObject = identity;
    myPriority = priority;
  }

  public int getPriority() {
    return myPriority;
  }

  @NotNull
  public static Update create(@NotNull Object identity, @NotNull Runnable runnable) {
    return new Update(identity) {
      @Override
      public void run() {
        runnable.run();
      }
    };
  }
}
