// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory registry of extension points by name; a project's area gives its parent's points that it does not hold.
 */
public class ExtensionsArea {
  private final Map<String, ExtensionPoint<?>> myPoints = new ConcurrentHashMap<>();
  @Nullable private final ExtensionsArea myParent;

  ExtensionsArea(@Nullable ExtensionsArea parent) {
    myParent = parent;
  }

  /**
   * The point of that name; it is created (empty) when it is not there yet.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T> ExtensionPoint<T> getExtensionPoint(@NonNls @NotNull String extensionPointName) {
    // The host throws for an unknown name instead of creating the point.
    return (ExtensionPoint<T>)myPoints.computeIfAbsent(extensionPointName, ExtensionPoint::new);
  }

  public boolean hasExtensionPoint(@NonNls @NotNull String extensionPointName) {
    return myPoints.containsKey(extensionPointName) || myParent != null && myParent.hasExtensionPoint(extensionPointName);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  <T> ExtensionPoint<T> findExtensionPoint(@NotNull String extensionPointName) {
    ExtensionPoint<T> point = (ExtensionPoint<T>)myPoints.get(extensionPointName);
    return point == null && myParent != null ? myParent.findExtensionPoint(extensionPointName) : point;
  }
}
