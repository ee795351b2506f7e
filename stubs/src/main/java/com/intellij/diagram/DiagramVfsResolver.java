// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public interface DiagramVfsResolver<T> {
  String getQualifiedName(T element);

  @Nullable
  T resolveElementByFQN(String fqn, Project project);
}
