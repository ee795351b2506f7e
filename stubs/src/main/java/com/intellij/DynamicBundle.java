// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A message bundle of the plug-in; see {@link AbstractBundle}.
 */
public class DynamicBundle extends AbstractBundle {
  protected DynamicBundle(@NonNls @NotNull String pathToBundle) {
    super(pathToBundle);
  }
}
