// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * A typed key for user data stored in a {@link UserDataHolder}. Keys compare by identity.
 */
public class Key<T> {
  private final String myName;

  public Key(@NonNls @NotNull String name) {
    myName = name;
  }

  @NotNull
  public static <T> Key<T> create(@NonNls @NotNull String name) {
    return new Key<>(name);
  }

  @Nullable
  public T get(@Nullable UserDataHolder holder) {
    return holder == null ? null : holder.getUserData(this);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public T get(@Nullable Map<Key, ?> holder) {
    return holder == null ? null : (T)holder.get(this);
  }

  public void set(@Nullable UserDataHolder holder, @Nullable T value) {
    if (holder != null) {
      holder.putUserData(this, value);
    }
  }

  @Override
  public String toString() {
    return myName;
  }
}
