// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstalledPackage {
  @NotNull private final String myName;
  @Nullable private final String myVersion;

  public InstalledPackage(@NotNull String name, @Nullable String version) {
    myName = name;
    myVersion = version;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  @Nullable
  public String getTooltipText() {
    return null;
  }

  @Override
  public String toString() {
    return myName;
  }
}
