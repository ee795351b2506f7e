// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named list of extensions, filled by the host from the plug-in descriptor.
 */
public class ExtensionPoint<T> {
  private final String myName;
  private final List<T> myExtensions = new CopyOnWriteArrayList<>();

  ExtensionPoint(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void registerExtension(@NotNull T extension) {
    myExtensions.add(extension);
  }

  @NotNull
  public List<T> getExtensionList() {
    return new ArrayList<>(myExtensions);
  }
}
