// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.registry;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegistryValue {
  private final String myKey;
  private volatile String myValue;
  private final List<RegistryValueListener> myListeners = new CopyOnWriteArrayList<>();

  RegistryValue(@NotNull String key, @Nullable String value) {
    myKey = key;
    myValue = value;
  }

  boolean isSet() {
    return myValue != null;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(asString().trim());
  }

  public int asInteger() {
    try {
      return Integer.parseInt(asString().trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  @NotNull
  public String asString() {
    String value = myValue;
    // A key with no system property and no default reads as "" here, so asBoolean gives false and
    // asInteger gives 0; the platform throws MissingResourceException for such a key.
    return value == null ? "" : value;
  }

  public void setValue(boolean value) {
    myValue = Boolean.toString(value);
    for (RegistryValueListener listener : myListeners) {
      listener.afterValueChanged(this);
    }
  }

  /**
   * Tells the listener about changes until the parent is disposed.
   */
  public void addListener(@NotNull RegistryValueListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  @Override
  public String toString() {
    return myKey + "=" + asString();
  }
}
