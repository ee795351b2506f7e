// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the extension area. The stand-in keeps one area: projects share the root one.
 */
public final class Extensions {
  private static final ExtensionsArea ourRootArea = new ExtensionsArea();

  private Extensions() {
  }

  @NotNull
  public static ExtensionsArea getRootArea() {
    return ourRootArea;
  }

  @NotNull
  public static ExtensionsArea getArea(@Nullable ComponentManager areaInstance) {
    return ourRootArea;
  }
}
