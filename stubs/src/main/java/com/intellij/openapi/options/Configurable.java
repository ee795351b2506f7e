// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public interface Configurable extends UnnamedConfigurable {
  @Nls
  String getDisplayName();

  @Nullable
  default String getHelpTopic() {
    return null;
  }

  /**
   * A page that is not put in a scroll pane.
   */
  interface NoScroll {
  }
}
