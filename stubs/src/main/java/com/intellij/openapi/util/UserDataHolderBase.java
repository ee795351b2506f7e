// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolderEx, Cloneable {
  private Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

  @Override
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T getUserData(@NotNull Key<T> key) {
    // Keys that carry a default give null here when nothing is stored under them; the platform
    // stores that default and returns it.
    return (T)myUserData.get(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) {
      myUserData.remove(key);
    }
    else {
      myUserData.put(key, value);
    }
  }

  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  public <T> T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    Object previous = myUserData.putIfAbsent(key, value);
    return previous == null ? value : (T)previous;
  }

  /**
   * A copy whose user data starts empty.
   */
  @Override
  protected Object clone() {
    try {
      UserDataHolderBase clone = (UserDataHolderBase)super.clone();
      clone.myUserData = new ConcurrentHashMap<>();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
