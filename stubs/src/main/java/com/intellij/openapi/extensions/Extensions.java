// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Gives the extension area. A project has an area of its own for the extensions of the project-area points, which
 * gives the root area's points for the others; the template project shares the root one.
 */
public final class Extensions {
  private static final ExtensionsArea ourRootArea = new ExtensionsArea(null);
  private static final Map<ComponentManager, ExtensionsArea> ourProjectAreas = new IdentityHashMap<>();

  private Extensions() {
  }

  @NotNull
  public static ExtensionsArea getRootArea() {
    return ourRootArea;
  }

  @NotNull
  public static ExtensionsArea getArea(@Nullable ComponentManager areaInstance) {
    if (!(areaInstance instanceof Project) || ((Project)areaInstance).isDefault()) return ourRootArea;
    synchronized (ourProjectAreas) {
      return ourProjectAreas.computeIfAbsent(areaInstance, project -> new ExtensionsArea(ourRootArea));
    }
  }
}
