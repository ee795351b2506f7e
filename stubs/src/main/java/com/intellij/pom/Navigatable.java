// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.pom;

/**
 * Something that can be shown in an editor or a view.
 */
public interface Navigatable {
  default void navigate(boolean requestFocus) {
  }

  default boolean canNavigate() {
    return false;
  }

  default boolean canNavigateToSource() {
    return false;
  }
}
