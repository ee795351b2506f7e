// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij;

import org.jetbrains.annotations.NotNull;

public final class CommonBundle extends AbstractBundle {
  private static final CommonBundle INSTANCE = new CommonBundle();

  private CommonBundle() {
    super("messages.CommonBundle");
  }

  @NotNull
  public static String getErrorTitle() {
    return INSTANCE.getMessage("title.error");
  }
}
