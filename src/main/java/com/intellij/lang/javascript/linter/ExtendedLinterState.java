/*
 * Pairs an enabled flag with a linter state in an immutable value, with equality and hashing over
 * both fields.
 */
package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

public class ExtendedLinterState<T extends JSLinterState> {
  private final boolean myEnabled;
  private final T myState;

  public ExtendedLinterState(boolean enabled, @NotNull T state) {
    myEnabled = enabled;
    myState = state;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  @NotNull
  public T getState() {
    return myState;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact getClass comparison means a subclass instance never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;
    ExtendedLinterState that = (ExtendedLinterState) o;
    return myEnabled == that.myEnabled && myState.equals(that.myState);
  }

  @Override
  public int hashCode() {
    // Combines the flag and the state hash, e.g. enabled with a state hash of 7 gives 31 * 1 + 7 =
    // 38.
    int result = myEnabled ? 1 : 0;
    result = 31 * result + myState.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "enabled=" + myEnabled + ", " + myState;
  }

  public static <T extends JSLinterState> ExtendedLinterState<T> create(boolean enabled, @NotNull T state) {
    return new ExtendedLinterState<>(enabled, state);
  }
}
