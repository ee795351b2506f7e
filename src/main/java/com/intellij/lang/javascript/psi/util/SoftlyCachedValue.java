package com.intellij.lang.javascript.psi.util;

import com.intellij.openapi.util.ModificationTracker;

import java.lang.ref.SoftReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value kept as long as memory allows and as long as the tracker has not changed since it was
 * computed.
 */
public final class SoftlyCachedValue<T> {
  @NotNull private final SoftReference<T> myValue;
  @NotNull private final ModificationTracker myTracker;
  private final long myModificationCount;

  public SoftlyCachedValue(@NotNull T value, @NotNull ModificationTracker tracker) {
    myValue = new SoftReference<>(value);
    myTracker = tracker;
    // The count is taken when the value is stored, so any later change of the tracker makes it
    // stale.
    myModificationCount = tracker.getModificationCount();
  }

  /**
   * The value, or null when it was collected or the tracker changed.
   */
  @Nullable
  public T getUpToDateOrNull() {
    // The count is final, so once the tracker changes this instance stays null; a new one is
    // needed.
    if (myTracker.getModificationCount() != myModificationCount) return null;
    // This is also null when memory pressure cleared the value.
    return myValue.get();
  }
}
