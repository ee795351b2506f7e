// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers;

import java.util.UUID;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebBrowser {
  @NotNull
  public abstract String getName();

  @NotNull
  public abstract UUID getId();

  @NotNull
  public abstract BrowserFamily getFamily();

  @NotNull
  public abstract Icon getIcon();

  @Nullable
  public abstract String getPath();
}
