// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.refactoring;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a name is a keyword or an identifier of a language ({@code lang.namesValidator}).
 */
public interface NamesValidator {
  boolean isKeyword(@NotNull String name, Project project);

  boolean isIdentifier(@NotNull String name, Project project);
}
