// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename.naming;

import org.jetbrains.annotations.NotNull;

/**
 * Suggests new names for related elements when a name changes from the old one to the new one.
 */
public class NameSuggester {
  private final String myOldClassName;
  private final String myNewClassName;

  public NameSuggester(@NotNull String oldClassName, @NotNull String newClassName) {
    myOldClassName = oldClassName;
    myNewClassName = newClassName;
  }

  /**
   * The name with the old name replaced by the new one where it occurs.
   */
  @NotNull
  public String suggestName(@NotNull String propertyName) {
    if (myOldClassName.isEmpty()) return propertyName;
    // Stub replaces substrings; IntelliJ matches camel-case words.
    return propertyName.replace(myOldClassName, myNewClassName);
  }
}
