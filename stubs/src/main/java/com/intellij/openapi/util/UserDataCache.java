// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * A value computed once per owner and kept in the owner's user data under the given key.
 */
public abstract class UserDataCache<T, Owner extends UserDataHolder, Param> {
  public T get(@NotNull Key<T> key, @NotNull Owner owner, Param parameter) {
    T value = owner.getUserData(key);
    if (value == null) {
      value = compute(owner, parameter);
      owner.putUserData(key, value);
    }
    return value;
  }

  protected abstract T compute(Owner owner, Param param);
}
