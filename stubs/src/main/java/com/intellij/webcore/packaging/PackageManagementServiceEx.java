// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import com.intellij.util.CatchingConsumer;
import java.io.File;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PackageManagementServiceEx extends PackageManagementService {
  public abstract void updatePackage(@NotNull InstalledPackage installedPackage, @Nullable String version, @NotNull Listener listener);

  public abstract void fetchLatestVersion(@NotNull InstalledPackage pkg, @NotNull CatchingConsumer<String, Exception> consumer);

  public abstract void installPackage(RepoPackage repoPackage,
                                      @Nullable String version,
                                      @Nullable String extraOptions,
                                      Listener listener,
                                      @NotNull File workingDir);
}
